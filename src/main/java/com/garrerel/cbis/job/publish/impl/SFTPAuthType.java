/*
 * Maps the two SFTP authentication modes to the string codes read from the configuration.
 */
package com.garrerel.cbis.job.publish.impl;

public enum SFTPAuthType {

  PASSWORD("0"), PUBLICKEY("1");

  private SFTPAuthType(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }

  private String value = "";

}
