/*
 * Plain bean carrying one access entry for a license info response: a date string, an IP address
 * and a numeric timestamp, mapped by both the XStream alias and the JAXB type name to the
 * accessContent element.
 */
package com.telralix.nexus.licensing.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlType;

/**
 * DTO object, for license info access content response
 * 
 */
@XStreamAlias(value = "accessContent")
@XmlType(name = "accessContent")
public class AccessContentDTO {

  private String date;

  private String ipAddress;

  private long timestamp;

  public String getDate() {
    return date;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setDate(final String date) {
    this.date = date;
  }

  public void setIpAddress(final String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public void setTimestamp(final long timestamp) {
    this.timestamp = timestamp;
  }
}
