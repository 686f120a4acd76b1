package de.eq3.cbcs.server.core.vertx.dto.persistence;

/**
 * The commands of the persistence service ("persistence.hmip"). A command type travels by its name.
 */
public enum PersistenceCommandType {
    /** is the access point known (loaded, or not stored at all)? */
    PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST,
    /** store a new access point */
    PERSISTENCE_COMMAND_ADD_ACESS_POINT,
    /** store an access point again */
    PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
    /** remove a stored access point */
    PERSISTENCE_COMMAND_DELETE_ACESS_POINT,
    /** store a device */
    PERSISTENCE_COMMAND_SAVE_DEVICE,
    /** remove a stored device */
    PERSISTENCE_COMMAND_DELETE_DEVICE,
    /** store the network key exchange data of an access point */
    PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA,
    /** read the network key exchange data of an access point: the reply carries it (AccessPointNetworkKeyExchangeDTO) */
    PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA;
}
