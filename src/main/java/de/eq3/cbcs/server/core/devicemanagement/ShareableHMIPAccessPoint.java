package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.ITransactionManagerUtil;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.devicemanagement.TransactionState;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationFrameDuplicationChecker;
import de.eq3.cbcs.server.core.vertx.CyclicSmokeDetectorAwakening;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.Arrays;
import java.util.Random;

/** The ShareableHMIPAccessPoint is a HMIPAccessPoint that can be used in a vertx shared local map.
 * It also implements ITransactionManagerUtil for its transaction manager.
 */
public class ShareableHMIPAccessPoint extends HMIPAccessPoint implements Shareable, ITransactionManagerUtil {

  private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(ShareableHMIPAccessPoint.class);
  private final CyclicListenerPeriodicTimerHandler timerHandler;

  private final Vertx vertx;

  /** vertx timer ids of the cyclic listener watchdog, -1 if not running */
  private long vertxTimerIDStartDelay = -1;
  private long vertxTimerIDCyclicListenerWatchdog = -1;

    /** time span (one hour) after the blocking reset time stamp during which a reset flag of the AP is ignored */
    private static final long BLOCKING_RESET_TIMEOUT = 1000 * 60 * 60;
    private long blockingResetTimeStamp = 0;

  /** Constructor for an Access Point, uses only the Access Point ID since everything else only gets known later
   * @param accessPointID is the identifier of an Access Point
   */
  public ShareableHMIPAccessPoint(Vertx vertx, String accessPointID) {
    super(accessPointID);
    this.vertx = vertx;
    timerHandler = new CyclicListenerPeriodicTimerHandler(vertx, this);
      getTransactionManager().setTransactionManagerUtil(this);
  }

    public long getBlockingResetTimeStamp() {
        return blockingResetTimeStamp;
    }

    public void setBlockingResetTimeStamp(long blockingResetTimeStamp) {
        this.blockingResetTimeStamp = blockingResetTimeStamp;
    }


    /**
     * Check if the Access Point has send the has "wasFirstConnectAfterReset" flag by the activation frame
     * @return true if the AP sent a reset flag and it is a valid reset  (i.e. after a reset a certain time span elapsed), else false
     */
    @Override
    public boolean wasFirstConnectAfterReset() {
        if(super.wasFirstConnectAfterReset()) {
            // The comparison is strict. With a timestamp of T, reset flags are ignored up to and
            // including T + 3,600,000 ms. The default of 0 never blocks.
            boolean reset = blockingResetTimeStamp + BLOCKING_RESET_TIMEOUT < System.currentTimeMillis();
            if(!reset)
                log.info("AP {}: Ignore Access Point first connect after a reset, blocking reset timestamp is {}", getID(), blockingResetTimeStamp);
            return reset;
        }
        return false;
    }

  /** starts the cyclic listener watchdog: after a random delay a periodic timer is started
   */
  private void startCyclicListenerTimeoutTimer(){
    // Defaults are a 600 s cycle and a 90 s maximum start delay. Properties are given in seconds
    // and converted to ms. An unparsable value or uninitialized ServiceProperties keeps the
    // default, because parseInt throws before the assignment.
    int periodicTimerCycleTime = 600000;
    try{
      periodicTimerCycleTime = Integer.parseInt(ServiceProperties.get("CyclicTimeout.TimerCycleTime","600"));
      periodicTimerCycleTime  *= 1000;
    }catch(NumberFormatException nfe){
      if (log.isTraceEnabled()) {
        log.trace("CyclicListener watchdog: Error parsing value of CyclicTimeout.TimerStartMaxDelay to integer.", nfe);
      }
    }catch(NullPointerException npe){
      if (log.isTraceEnabled()) {
        log.trace("ServiceProperties not initialized.", npe);
      }
    }

    // Seeded from the clock so that access points connecting at different times draw different
    // delays.
    Random random = new Random(System.currentTimeMillis());
    int rndMax = 90000;
    try{
      rndMax = Integer.parseInt(ServiceProperties.get("CyclicTimeout.TimerStartMaxDelay","90"));
      rndMax  *= 1000;
    }catch(NumberFormatException nfe){
      if (log.isTraceEnabled()) {
        log.trace("CyclicListener watchdog: Error parsing value of CyclicTimeout.TimerStartMaxDelay to integer.", nfe);
      }
    }catch(NullPointerException npe){
      if (log.isTraceEnabled()) {
        log.trace("ServiceProperties not initialized.", npe);
      }
    }

    // Yields 0..rndMax inclusive, for example 0..90000 ms by default. TimerStartMaxDelay must not
    // be negative, otherwise nextInt gets a non-positive bound and throws
    // IllegalArgumentException.
    int delay = random.nextInt(rndMax+1); // +1 because the parameter is exclusive upper bound
    // Enforces a minimum start delay of one second.
    if (delay < 1000){
      delay=1000;
    }
    if(log.isDebugEnabled()){
      log.debug("AP {}: starting periodic CyclicListener watchdog in ~{} seconds",getID(),delay/1000);
    }
    // The random offset spreads the periodic watchdog timers of many access points over time
    // instead of firing them together.
    vertxTimerIDStartDelay = vertx.setTimer(delay, new StartPeriodicTimerHandler(periodicTimerCycleTime));
  }

  /** stops the watchdog timers
   *
   */
  protected void stopCyclicListenerTimeoutTimer(){
    // Both timers are cancelled because a disconnect can come before or after the start delay has
    // fired.
    vertx.cancelTimer(vertxTimerIDStartDelay);
    vertxTimerIDStartDelay = -1;
    vertx.cancelTimer(vertxTimerIDCyclicListenerWatchdog);
    vertxTimerIDCyclicListenerWatchdog = -1;
    if(log.isDebugEnabled()){
      log.debug("AP {}: CyclicListener watchdog was canceled",getID());
    }
  }

  @Override
  public void addDevice(IDevice device){
    super.addDevice(device);
    // A newly added device gets its cyclic timeout computed immediately. addExistingDevice instead
    // derives it from the stored configuration.
    new DirectCyclicTimeoutUpdate(vertx, device.getID()).calculateAndSetCyclicTimeoutInterval();
  }

  public void addExistingDevice(IDevice device, JsonObject deviceConfiguration) {
    super.addDevice(device);
    new DirectCyclicTimeoutUpdate(vertx, device.getID()).calculateAndSetCyclicTimeoutIntervalOnStartup(deviceConfiguration);
  }


  /** Handler to the cyclic listener watchdog start timer. This handler is used to start the periodic timer in order
   * for each Access Point to have (hopefully) different periodic timers
   */
  private class StartPeriodicTimerHandler implements Handler<Long> {
    private final long cycleTime;
    StartPeriodicTimerHandler(long cycleTime){
      this.cycleTime = cycleTime;
    }
    @Override
    public void handle(Long event) {
      // The id is stored so that stopCyclicListenerTimeoutTimer can cancel the periodic timer.
      vertxTimerIDCyclicListenerWatchdog = vertx.setPeriodic(cycleTime, timerHandler);
      if (log.isDebugEnabled()) {
        log.debug("CyclicListener watchdog: Started periodic timer with cycle time " + cycleTime /1000 + "s for access point " + getID());
      }
    }
  }

  @Override
  public void setConnected(boolean connected) {
    super.setConnected(connected);
    getTransactionManager().setLiveUpdateInProgress(false); // reset the connection related features on both, connect and disconnect to be sure they are not interfering
    if(connected){
      startCyclicListenerTimeoutTimer();
    } else {
      stopCyclicListenerTimeoutTimer();
    }
  }

    //
    // ITransactionManagerUtil implementation
    //
    @Override
    public boolean isTransactionTaskSuspendable(Transaction transaction) {
        // Not suspendable: a null transaction, AS_SOON_AS_POSSIBLE priority, the suspend limit
        // already reached, or a current task that is not a SendFrameCommand.
        if (transaction == null)
            return false;
        if(transaction.getPriority() == TransactionPriority.AS_SOON_AS_POSSIBLE)
            return false;
        if(transaction.isMaxTransactionSuspendCount())
            return false;

        Object task = transaction.getCurrentTransactionTask();
        if(!(task instanceof SendFrameCommand))
            return false;

        switch(((SendFrameCommand)task).getFrame().getFrameType()) {
            // Direct execution commands fall through to true unless any device of the transaction
            // is a smoke detector. Frame types not listed are never suspendable.
            case HMIP_APP_DIRECT_EXECUTION_COMMAND:
                // direct execution commands to smoke detectors are not suspendable
                for (IDevice device : transaction.getDevices())
                    if(CyclicSmokeDetectorAwakening.isSmokeDetector(device))
                        return false;
                // fall through
            case HMIP_APP_LEVEL_COMMAND:
            case HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND:
            case HMIP_APP_CONDITIONAL_SWITCH_COMMAND:
            case HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING:
            case HMIP_APP_CONFIGURATION_CREATE_LINK:
            case HMIP_APP_CONFIGURATION_REMOVE_LINK:
            case HMIP_APP_STATUS_REQUEST:
                return true;
        }
        return false;
    }


    /** This method tries to suspend the TransactionTask that is currently processed.
     * In order to do so, it has to take care of the current state (e.g. if the frame
     * was already sent, must be block a little longer)
     * @param transaction is the transaction that will be suspended
     * @return false if it is not possible to suspend the transaction (anymore)
     */
    @Override
    public boolean suspendTransactionTask(Transaction transaction) {
        // Counted even when suspension fails, so repeated attempts eventually reach the limit
        // checked in isTransactionTaskSuspendable.
        transaction.incTransactionSuspendCount(); // count the suspends of this transaction

        if (transaction.getCurrentTransactionTask() instanceof SendFrameCommand) {
            // Once the coprocessor has sent the frame, suspension succeeds at once. Otherwise only
            // a request is flagged and false is returned, so the send blocks until it completes.
            if (((SendFrameCommand) transaction.getCurrentTransactionTask()).isCoproSendSucessfull()) {
                return true; // it succeed to suspend transaction
            } else {
                ((SendFrameCommand) transaction.getCurrentTransactionTask()).setSuspendRequested(true);
                return false; // it did not succeed to suspend the transaction (means the send transaction will block some more time)
            }
        }
        return false; // means suspend was not successful
    }

    /** restart a transaction task that was suspended before
     * @param transaction is the transaction that will be restarted
     */
    @Override
    public void restartSuspendedTransactionTask(Transaction transaction) {
        // State is set to RETRY_LAST_TASK first, so the reset command is re-sent as the last task.
        transaction.setState(TransactionState.RETRY_LAST_TASK);  // set the transaction State to retry
        if (transaction.getCurrentTransactionTask() instanceof SendFrameCommand) {
            SendFrameCommand command = (SendFrameCommand) transaction.getCurrentTransactionTask();
            command.resetCommand();

            // Only application frames carry an ApplicationHeader, which the cast below relies on.
            // History entries for each device are cleared so the retried frame's answer is not
            // matched against the first attempt.
            if (command.getFrame().getHeader().getFrameContentType() == FrameContentType.HM_IP_APPLICATION) {
                // for application frames we need to reset the duplication checker
                HMIPApplicationFrameDuplicationChecker duplicationChecker = HMIPApplicationFrameDuplicationChecker.getInstance();
                for(IDevice device : transaction.getDevices()) {
                    duplicationChecker.removePossibleAnswerFromHistory(getID(), device.getID(), (ApplicationHeader)command.getFrame().getHeader());
                }
            }
        }
    }

    /**
     * Cancel the RESPONSE_TIMER Vertx timer (the timer started when Transaction state changes to RUNNING (WAITING_FOR_RESPONSE)
     */
    @Override
    public void cancelTransactionTimer() {
        // Uses the timer id held by the transaction manager; cancelling an unknown id has no
        // effect.
        vertx.cancelTimer(getTransactionManager().getTimerID());
    }


    /** Indicates if the transaction must be declined while a live update is in progress */
    @Override
    public boolean mustBeDeclinedDuringActiveLiveUpdate(Transaction transaction){
      // One declined task declines the whole transaction. Tasks that are not ICommand are ignored.
      for(Object task : transaction.getTransactionTaskList()){   // iterate over all tasks of the transaction and check which commands are requested
        if (task instanceof ICommand){
          ICommand command = (ICommand)task;
          switch (command.getCommunicationAdapterCommandType()) {
            // accept the following commands only if they affect the device that is updated
            case HM_SEND_PROTOCOL_FRAME:
              SendFrameCommand sendFrameCommand = (SendFrameCommand) command;
              // A frame to the device under live update is allowed, and the loop continues with
              // the next task.
              if (Arrays.equals(sendFrameCommand.getFrame().getHeader().getDestination(),getTransactionManager().getLiveUpdateDeviceAddress())){   // same device
                log.debug("AP {}: Transaction task may be executed during live update - same device - {}", getID() , transaction.toString());
                break;
              }
              log.debug("AP {}: Transaction will be declined because a live update is in progress - {}", getID() , transaction.toString());
              return true;
            // decline the following commands during a live update
            case HM_ACESSPOINT_COPROCESSOR_GET_CARRIER_SENSE:
            case HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE:
            case HM_ADD_LINK_PARTNER:
            case HM_CANCEL_OTAU_INTERVAL:
            case HM_GET_DEFAULT_IP:
            case HM_GET_INCLUSION_DATA:
            case HM_REMOVE_LINK_PARTNER:
            case HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY:
            case HM_SEND_PROTOCOL_FRAME_ON_OTAU_INTERVAL:
            case HM_SET_DEFAULT_IP:
              log.debug("AP {}: Transaction will be declined because a live update is in progress - {}", getID() , transaction.toString());
              return true;
            default:
              break;
          }
        }
      }
      return false;
    }
    /** Notifies the GUI that the transaction cannot be executed because of currently active live update */
    @Override
    public void notifyTransactionDeclinedDuringActiveLiveUpdate(Transaction transaction){
      // Carries the caller and request ids so the requester can match the NAK to its transaction.
      vertx.eventBus().publish("backend.notification.hmip",
          new AccessPointNotificationDTO(getID(), transaction.getCallerID(), transaction.getRequestID(), BackendNotificationType.RESPONSE_NAK).toJson());
    }
}
