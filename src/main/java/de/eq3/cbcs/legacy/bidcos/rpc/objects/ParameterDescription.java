package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The description of one parameter: a struct with the members TYPE, MIN, MAX, DEFAULT, ID, CONTROL, TAB_ORDER, UNIT.
 */
public class ParameterDescription extends RpcStruct {

  private static final long serialVersionUID = 1L;

  /**
   * Returned untyped, exactly as read from the struct; null when MIN is absent.
   */
  public Object getMinimumValue() {
    return get("MIN");
  }
}
