package de.eq3.cbcs.lib.communicationadapter;

/**
 * Protocol-stack access to a communication adapter. Frames go out through sendProtocolFrame or
 * sendRoutingProtocolFrame. Received frames and events arrive only through registered listeners,
 * since the interface has no receive method. Every listener kind has a matching add and remove
 * method taking the same type, so code that registers a listener should unregister it through the
 * paired method. Both send methods declare a plain Exception, so callers must handle any failure
 * type. Unlike sendProtocolFrame, the routing send takes no BurstMode.
 */
public interface ICommunicationAdapter
{
    /**
     * Sends a Protocol frame.
     *
     * @param pFrame the frame
     * @param burstMode the burst mode
     * @param networkAddress the given network address
     * @param addressSize addressSize
     * @throws Exception communication exception
     * @see #addProtocolFrameReceivedListener
     * @see #removeProtocolFrameReceivedListener
     */
    void sendProtocolFrame(byte[] pFrame, BurstMode burstMode, String networkAddress, int addressSize) throws Exception;

    /**
     * Adds a listener for protocol frames received {@link IProtocolFrameReceivedEventListener}.
     *
     * @param pProtocolFrameReceivedListener a listener for protocol frames received
     * @see #sendProtocolFrame
     * @see #removeProtocolFrameReceivedListener
     */
    void addProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener pProtocolFrameReceivedListener);

    /**
     * Removes a listener for protocol frames received
     * {@link IProtocolFrameReceivedEventListener}.
     *
     * @param pProtocolFrameReceivedListener the listener to remove
     * @see #sendProtocolFrame
     * @see #addProtocolFrameReceivedListener
     */
    void removeProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener pProtocolFrameReceivedListener);

    /**
     * Adds a listener which listens identify commands sent to the broadcast address of the local
     * comm. adapter.
     *
     * @param pIdentifyReceivedListener the listener
     * @see #sendProtocolFrame
     * @see #removeIdentifyReceivedListener
     */
    void addIdentifyReceivedListener(IIdentifyEventListener pIdentifyReceivedListener);

    /**
     * Removes a listener which listens identify commands sent to the broadcast address of the local
     * comm. adapter.
     *
     * @param pIdentifyReceivedListener the listener to be removed
     * @see #addIdentifyReceivedListener
     */
    void removeIdentifyReceivedListener(IIdentifyEventListener pIdentifyReceivedListener);

    /**
     * Adds a listener which listens to the duty cylcle usage.
     *
     * @param pDutyCycleEventListener the dutycyclelistener implementation
     */
    void addDutyCycleEventListener(IDutyCycleEventListener pDutyCycleEventListener);

    /**
     * Removes an added dutycylelistener
     *
     * @param pDutyCycleEventListener the dutycylelistener implementation
     */
    void removeDutyCycleEventListener(IDutyCycleEventListener pDutyCycleEventListener);

    /**
     * Adds a listener which listens to the carrier sense.
     *
     * @param pCarrierSenseEventListener the carrier sense listener implementation
     */
    void addCarrierSenseEventListener(ICarrierSenseEventListener pCarrierSenseEventListener);

    /**
     * Removes an added listener which listens to the carrier sense.
     *
     * @param pCarrierSenseEventListener the carrier sense listener implementation
     */
    void removeCarrierSenseEventListener(ICarrierSenseEventListener pCarrierSenseEventListener);

    /**
     * Adds a listener which listens for low level wired mac messages.
     *
     * @param pLowLevelMacWiredRxListener the listener implementation
     */
    public void addLowLevelMacWiredRxReceivedListener(ILowLevelMacWiredRxEventListener pLowLevelMacWiredRxListener);

    /**
     * Removes a listener which listens for low level wired mac messages.
     *
     * @param pLowLevelMacWiredRxListener the listener implementation
     */
    void removeLowLevelMacWiredRxReceivedListener(ILowLevelMacWiredRxEventListener pLowLevelMacWiredRxListener);

    /**
     * Adds a listener which listens for low level mac rx messages.
     *
     * @param pLowLevelMacRxListener the listener implementation
     */
    void addLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener pLowLevelMacRxListener);

    /**
     * Removes a listener which listens for low level mac rx messages.
     *
     * @param pLowLevelMacRxListener the listener implementation
     */
    void removeLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener pLowLevelMacRxListener);

    /**
     * Send a Routing protocol frame.
     *
     * @param pFrame a protocol-stack frame
     * @param networkAddress the network address to send the frame to
     * @param addressSize the address size
     * @throws Exception com exception
     * @see #sendProtocolFrame
     */
    void sendRoutingProtocolFrame(byte[] pFrame, String networkAddress, int addressSize) throws Exception;

    /**
     * Adds a routing protocol frame listener.
     *
     * @param pProtocolFrameReceivedListener the listener
     */
    void addRoutingProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener pProtocolFrameReceivedListener);

    /**
     * Counterpart of addRoutingProtocolFrameReceivedListener. It uses the same listener type as
     * the plain protocol-frame methods, so one object may be registered on both paths and must
     * then be removed from each separately.
     */
    void removeRoutingProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener pProtocolFrameReceivedListener);
}
