package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * Reads an object (e.g. an InterfaceInfo) as the struct it is written as.
 */
public interface IFieldAccess {

  /**
   * The writer iterates the result, so returning null would throw.
   */
  RpcStruct getFields(Object object);
}
