package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The description of a parameter set: a struct of parameter names to their {@link ParameterDescription}.
 */
public class ParamsetDescription extends RpcStruct {

  private static final long serialVersionUID = 1L;

  public ParamsetDescription(RpcStruct parameters) {
    super(parameters);
  }

  public ParameterDescription getParameterDescription(String name) {
    Object description = get(name);
    // The XML reader builds plain RpcStruct values, so such an entry is copied into a new
    // ParameterDescription for the cast below to hold; the stored entry itself is left unchanged.
    if (description instanceof RpcStruct && !(description instanceof ParameterDescription)) {
      ParameterDescription parameter = new ParameterDescription();
      parameter.putAll((RpcStruct) description);
      description = parameter;
    }
    // Null for an unknown name; any other non-struct value throws ClassCastException.
    return (ParameterDescription) description;
  }
}
