/*
 * Response wrapper holding a list of access entries, serialized by XStream or JAXB as the root
 * accessContentResponse element. The list is created lazily on first read, so getData never
 * returns null and addData works on a fresh instance.
 */
package com.telralix.nexus.licensing.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO object, for license info access content response object
 * 
 */
@XStreamAlias(value = "accessContentResponse")
@XmlRootElement(name = "accessContentResponse")
public class AccessContentResponseDTO {

  private List<AccessContentDTO> data;

  public void addData(final AccessContentDTO data) {
    getData().add(data);
  }

  public List<AccessContentDTO> getData() {
    if (data == null) {
      data = new ArrayList<AccessContentDTO>();
    }
    return data;
  }

  public void setData(final List<AccessContentDTO> data) {
    this.data = data;
  }
}
