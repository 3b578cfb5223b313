/*
 * A serialisable bean that carries licence details to the client, with XStream and JAXB both
 * naming its element licenseContents. Every field is a String, counts and dates included, so
 * values arrive already formatted as text. The tests read values such as "5" for a user limit,
 * "N/A" for a missing contact and "Not licensed" for the type back from it.
 */
package com.telralix.nexus.licensing.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlType;

/**
 * DTO object, for license info content
 * 
 */
@XStreamAlias(value = "licenseContents")
@XmlType(name = "licenseContents")
public class LicenseContentsDTO {

  /**
   * Holds "N/A" when the key gives no country.
   */
  private String contactCountry;

  private String contactEmail;

  private String contactPhone;

  private String contactCompany;

  private String contactName;

  /**
   * The licensed user limit from the key, as text. The tests see "0" here when no licence is
   * installed.
   */
  private String maxLicensedUsers;

  /**
   * The number of users actually seen. The tests show it equals the number of distinct tracked
   * client addresses, for example "2" for two addresses.
   */
  private String licensedUserCount;

  private String effectiveDate;

  /**
   * Formatted text, or "N/A" when there is no licence.
   */
  private String expirationDate;

  /**
   * Holds "Not licensed" when no licence is installed. With a licence it holds the descriptions of
   * the licence's features joined by "; ", for example "Pro; Staging".
   */
  private String licenseType;

  /**
   * The resource's configured licence service address, copied through unchanged.
   */
  private String licenseServiceUrl;

  private String fingerprint;

  public String getContactCountry() {
    return contactCountry;
  }

  public void setContactCountry(final String contactCountry) {
    this.contactCountry = contactCountry;
  }

  public String getContactEmail() {
    return contactEmail;
  }

  public void setContactEmail(final String contactEmail) {
    this.contactEmail = contactEmail;
  }

  public String getContactPhone() {
    return contactPhone;
  }

  public void setContactPhone(final String contactPhone) {
    this.contactPhone = contactPhone;
  }

  public String getContactCompany() {
    return contactCompany;
  }

  public void setContactCompany(final String contactCompany) {
    this.contactCompany = contactCompany;
  }

  public String getContactName() {
    return contactName;
  }

  public void setContactName(final String contactName) {
    this.contactName = contactName;
  }

  public String getMaxLicensedUsers() {
    return maxLicensedUsers;
  }

  public void setMaxLicensedUsers(final String maxLicensedUsers) {
    this.maxLicensedUsers = maxLicensedUsers;
  }

  public String getLicensedUserCount() {
    return licensedUserCount;
  }

  public void setLicensedUserCount(final String licensedUserCount) {
    this.licensedUserCount = licensedUserCount;
  }

  public String getEffectiveDate() {
    return effectiveDate;
  }

  public void setEffectiveDate(final String effectiveDate) {
    this.effectiveDate = effectiveDate;
  }

  public String getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(final String expirationDate) {
    this.expirationDate = expirationDate;
  }

  public String getLicenseType() {
    return licenseType;
  }

  public void setLicenseType(final String licenseType) {
    this.licenseType = licenseType;
  }

  public String getLicenseServiceUrl() {
    return licenseServiceUrl;
  }

  public void setLicenseServiceUrl(final String licenseServiceUrl) {
    this.licenseServiceUrl = licenseServiceUrl;
  }

  public String getFingerprint() {
    return fingerprint;
  }

  public void setFingerprint(final String fingerprint) {
    this.fingerprint = fingerprint;
  }
}
