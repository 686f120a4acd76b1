/*
 * Tests the transaction manager of an access point by driving it the way its worker does. Each
 * test builds transactions of plain strings or frame commands, adds them with addTransaction and
 * then walks them with getNextTask, taskFinishedSuccessfully, finishTransaction, retryTask or
 * suspendTransaction. The return value of addTransaction tells the caller whether it must start
 * the worker. That is why the tests assert it on each add. Every test gets a fresh Vertx and
 * access point. The live update test also listens on the event bus for the notification that a
 * refused transaction sends.
 */
package de.eq3.cbcs.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.hmipcommand.SendEventbusNotificationCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The transaction manager of an access point, with the access point as its util, as the server joins them. */
public class TransactionManagerTest {

    /**
     * Three-byte addresses: CENTRAL is the sender of every frame, DEVICE_A the device under live
     * update in the last test and DEVICE_B some other device.
     */
    private static final byte[] CENTRAL = { 0x00, 0x00, 0x01 };
    private static final byte[] DEVICE_A = { 0x11, 0x22, 0x33 };
    private static final byte[] DEVICE_B = { 0x44, 0x55, 0x66 };

    private Vertx vertx;
    private ShareableHMIPAccessPoint accessPoint;
    private TransactionManager manager;

    @Before
    public void setUp() {
        vertx = Vertx.vertx();
        accessPoint = new ShareableHMIPAccessPoint(vertx, "3014F711A0000000000000AP");
        // Taken from the access point rather than built alone, so the checks the access point
        // makes (suspendable, declined during a live update) apply to the added transactions.
        manager = accessPoint.getTransactionManager();
    }

    @After
    public void tearDown() {
        vertx.close();
    }

    /**
     * A level command frame from CENTRAL to the given device; the manager treats a
     * SendFrameCommand differently from other tasks when suspending or during a live update.
     */
    private static SendFrameCommand levelCommand(byte[] destination) {
        return new SendFrameCommand(new ApplicationFrame(new ApplicationHeader(CENTRAL, destination,
                HomeMaticIPFrameType.HMIP_APP_LEVEL_COMMAND, true, (byte) 1)), ListenerMode.PERMANENT_LISTENER);
    }

    private static Transaction transaction(int requestId, TransactionPriority priority, Object... tasks) {
        // The task list is a mutable copy of the arguments, with caller "caller" and no devices;
        // only the request id, priority and tasks vary between tests.
        return new Transaction("caller", requestId, priority, new ArrayList<IDevice>(), new ArrayList<>(Arrays.asList(tasks)));
    }

    /** runs the current task to its end and the transaction with it */
    private void finishCurrent() {
        // True here means the finished task was the transaction's last; with a task left it is
        // false, as the retry test shows.
        assertTrue(manager.taskFinishedSuccessfully());
        manager.finishTransaction();
    }

    @Test
    public void runsByPriorityThenByAge() {
        // An idle manager answers true so the caller starts the worker; while work is pending each
        // add answers false.
        assertTrue("the first transaction starts the idle worker", manager.addTransaction(transaction(1, TransactionPriority.LOW, "low")));
        assertFalse(manager.addTransaction(transaction(2, TransactionPriority.NORMAL, "normal 1")));
        assertFalse(manager.addTransaction(transaction(3, TransactionPriority.HIGH, "high")));
        assertFalse(manager.addTransaction(transaction(4, TransactionPriority.NORMAL, "normal 2")));

        // HIGH first, then the two NORMAL ones in the order they were added (request 2 before 4),
        // LOW last.
        for (String expected : new String[] { "high", "normal 1", "normal 2", "low" }) {
            assertEquals(expected, manager.getNextTask());
            finishCurrent();
        }
        assertNull(manager.getNextTask());
        assertTrue(manager.isIdle());
    }

    @Test
    public void aTransactionAddedWhileTheWorkerFindsNoneIsStarted() throws Exception {
        // the worker looks for a next transaction while one is added: it finds it, or the add starts the worker
        TransactionManager[] managers = new TransactionManager[20000];
        boolean[] started = new boolean[managers.length];
        Object[] found = new Object[managers.length];
        // Index of the run the worker may start; -1 holds it back until the first manager is
        // ready.
        AtomicInteger go = new AtomicInteger(-1);
        // Number of runs the worker has finished, so the main thread knows when it may build the
        // next manager.
        AtomicInteger done = new AtomicInteger();
        Thread worker = new Thread(() -> {
            for (int i = 0; i < managers.length; i++) {
                while (go.get() < i) {
                    Thread.onSpinWait();
                }
                try {
                    // Runs at the same time as the addTransaction of the main thread on this
                    // manager.
                    found[i] = managers[i].getNextTask();
                } finally {
                    // Advanced in finally so a failing getNextTask cannot leave the main thread
                    // spinning forever.
                    done.set(i + 1);
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if the test fails while it is still waiting.
        worker.setDaemon(true);
        worker.start();
        for (int i = 0; i < managers.length; i++) {
            managers[i] = new TransactionManager();
            // One transaction run to its end leaves the manager with its worker having found
            // nothing: the state in which a new transaction could be lost.
            managers[i].addTransaction(transaction(0, TransactionPriority.NORMAL, "first"));
            managers[i].getNextTask();
            managers[i].finishTransaction();
            Transaction added = transaction(i, TransactionPriority.NORMAL, "added");
            // Released just before the add so that the worker's lookup and the add overlap as
            // closely as possible.
            go.set(i);
            started[i] = managers[i].addTransaction(added);
            // Each manager is finished before the next is built, so run i only ever races with
            // itself.
            while (done.get() <= i) {
                Thread.onSpinWait();
            }
        }
        worker.join();
        for (int i = 0; i < managers.length; i++) {
            // Both false would mean the added transaction was never picked up nor the worker
            // started to pick it up.
            assertTrue("run " + i + ": neither started nor found", started[i] || found[i] != null);
        }
    }

    @Test
    public void retriesTheSameTaskFourTimes() {
        Transaction transaction = transaction(7, TransactionPriority.NORMAL, "first", "second");
        manager.addTransaction(transaction);
        assertEquals("first", manager.getNextTask());
        for (int retry = 1; retry <= 4; retry++) {
            // Each retry puts the current task back, so getNextTask hands the same task out again.
            assertTrue(manager.retryTask(transaction.getTransactionID()));
            assertEquals("the retried task again", "first", manager.getNextTask());
        }
        assertFalse("the fifth retry is refused", manager.retryTask(transaction.getTransactionID()));
        // The transaction still holds "second", hence false; the retry count starts from zero
        // again.
        assertFalse("a success resets the retries, then the next task follows", manager.taskFinishedSuccessfully());
        assertEquals("second", manager.getNextTask());
        assertTrue(manager.retryTask(transaction.getTransactionID()));
    }

    @Test
    public void suspendsARunningFrameForAnUrgentTransactionAndRestartsItAfterwards() {
        SendFrameCommand running = levelCommand(DEVICE_A);
        Transaction normal = transaction(1, TransactionPriority.NORMAL, running);
        manager.addTransaction(normal);
        assertSame(running, manager.getNextTask());

        // not yet sent by the coprocessor: the suspension is only requested
        Transaction urgent = transaction(2, TransactionPriority.AS_SOON_AS_POSSIBLE, "urgent");
        // The frame is not yet sent by the coprocessor, so the manager only marks it and keeps the
        // normal transaction current; false because the worker is busy.
        assertFalse(manager.addTransaction(urgent));
        assertTrue(running.isSuspendRequested());
        assertEquals(normal.getTransactionID(), manager.getCurrentTransactionID());
        // the worker suspends once the send is done
        running.setCoproSendSuccessfull();
        // Once the send succeeded the worker suspends: the normal transaction becomes SUSPENDED
        // and the urgent one current.
        assertTrue(manager.suspendTransaction());
        assertEquals(TransactionState.SUSPENDED, normal.getState());
        assertEquals(urgent.getTransactionID(), manager.getCurrentTransactionID());
        assertEquals("urgent", manager.getNextTask());
        finishCurrent();

        // the suspended frame is sent again from scratch
        assertSame(running, manager.getNextTask());
        assertEquals(TransactionState.RETRY_LAST_TASK, normal.getState());
        assertFalse(running.isCoproSendSucessfull());
        assertFalse(running.isSuspendRequested());

        // already sent by the coprocessor: suspended at once, the worker must start the urgent one
        running.setCoproSendSuccessfull();
        Transaction second = transaction(3, TransactionPriority.AS_SOON_AS_POSSIBLE, "urgent 2");
        // This time the frame was already sent, so the add suspends at once and answers true: the
        // caller must start the worker on the urgent transaction.
        assertTrue(manager.addTransaction(second));
        assertEquals(second.getTransactionID(), manager.getCurrentTransactionID());
        assertEquals("urgent 2", manager.getNextTask());
        finishCurrent();
        assertSame(running, manager.getNextTask());

        // an urgent transaction itself is never suspended
        assertFalse(accessPoint.isTransactionTaskSuspendable(transaction(4, TransactionPriority.AS_SOON_AS_POSSIBLE, levelCommand(DEVICE_A))));
    }

    @Test
    public void refusesOtherDevicesDuringALiveUpdateWithResponseNak() throws Exception {
        CompletableFuture<JsonObject> notification = new CompletableFuture<>();
        // Completes on the first notification the server publishes for the refused transaction.
        vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notification.complete(message.body()));
        manager.setLiveUpdateInProgress(true);
        manager.setLiveUpdateDeviceAddress(DEVICE_A);

        Transaction other = new Transaction("gui", 42, TransactionPriority.HIGH, new ArrayList<IDevice>(),
                new ArrayList<Object>(Arrays.asList(levelCommand(DEVICE_B))));
        // A frame for DEVICE_B while DEVICE_A is being updated is refused outright: false, and
        // nothing is queued.
        assertFalse(manager.addTransaction(other));
        assertEquals(0, manager.getPendingTransactionSize());

        AccessPointNotificationDTO nak = new AccessPointNotificationDTO();
        // The NAK carries the access point, caller id and request id of the refused transaction;
        // waiting at most five seconds keeps a missing notification from hanging the test.
        nak.init(notification.get(5, TimeUnit.SECONDS));
        assertEquals(BackendNotificationType.RESPONSE_NAK, nak.getNotificationType());
        assertEquals(accessPoint.getID(), nak.getAccessPointId());
        assertEquals("gui", nak.getCallerId());
        assertEquals(42, nak.getRequestId());

        assertTrue("the updated device itself is served", manager.addTransaction(transaction(43, TransactionPriority.HIGH, levelCommand(DEVICE_A))));
        // Neither the notification command nor the frame for DEVICE_A first makes the transaction
        // acceptable; one frame for another device is enough.
        assertTrue("a later task for another device is refused too", accessPoint.mustBeDeclinedDuringActiveLiveUpdate(transaction(44,
                TransactionPriority.HIGH, new SendEventbusNotificationCommand(new HashMap<>(), "test"), levelCommand(DEVICE_A), levelCommand(DEVICE_B))));
        manager.setLiveUpdateInProgress(false);
        // False only because transaction 43 already started the worker.
        assertFalse(manager.addTransaction(other));
        // Transaction 43, never taken by getNextTask, and the re-added one.
        assertEquals(2, manager.getPendingTransactionSize());
    }
}
