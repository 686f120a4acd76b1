/*
 * Holds one interface's data for the XML-RPC answer to listBidcosInterfaces and is only filled
 * through its setters. When it is written through CachedAnnotationAwareReflectiveAccess, each
 * annotated field becomes a struct member named by its RpcName value.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcName;

/**
 * One interface (access point) as listBidcosInterfaces gives it; written as a struct of its annotated fields.
 */
public class InterfaceInfo {

  /**
   * Unset String fields stay null and are left out of the written struct.
   */
  @RpcName("ADDRESS")
  private String address;
  @RpcName("DESCRIPTION")
  private String description;
  /**
   * The boolean and int fields are boxed when read, so they are never null; they are always
   * written, as false or 0 if never set.
   */
  @RpcName("CONNECTED")
  private boolean connected;
  @RpcName("DEFAULT")
  private boolean defaultInterface;
  /**
   * Written as an i4 because its boxed value is an Integer.
   */
  @RpcName("DUTY_CYCLE")
  private int dutyCycle;
  @RpcName("TYPE")
  private String type;
  @RpcName("FIRMWARE_VERSION")
  private String firmwareVersion;

  public void setAddress(String address) {
    this.address = address;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  public void setDefaultInterface(boolean defaultInterface) {
    this.defaultInterface = defaultInterface;
  }

  public void setDutyCycle(int dutyCycle) {
    this.dutyCycle = dutyCycle;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setFirmwareVersion(String firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }
}
