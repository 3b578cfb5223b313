/*
 * Root response element wrapping a single LicenseContentsDTO for XStream or JAXB serialization;
 * the field starts as an empty instance rather than null, though setData may replace it.
 */
package com.telralix.nexus.licensing.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO object, for license info content response object
 * 
 */
@XStreamAlias(value = "licenseContentResponse")
@XmlRootElement(name = "licenseContentResponse")
public class LicenseContentResponseDTO {
  LicenseContentsDTO data = new LicenseContentsDTO();

  public LicenseContentsDTO getData() {
    return data;
  }

  public void setData(final LicenseContentsDTO data) {
    this.data = data;
  }
}
