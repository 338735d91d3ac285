/*
 * Runs one association's state machine over a Transport. transmit receives raw APDU bytes, logs or
 * dumps them if configured, decodes them and hands each to IncomingApduHandler; for a PRST, that
 * handler passes the carried message to OutgoingApduHandler. Every state move goes through
 * changeState, which resets the session handler or drops the response timeout as needed, completes
 * waiting StateGate objects and notifies the application. Replies leave through dispatchApdu, and
 * faults raised while handling become replies in handleApdu. Timeouts sit in a map sorted by due
 * time; transmit arms ResponseTimer for the earliest one, whose thread then calls runTimeouts.
 * transmit, abortWith, dispatchApdu, disconnect and runTimeouts lock the instance, while the
 * timeout map also has its own lock.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceException;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.mder.ErrorMessage;
import com.talnoria.ahd.mder.MderReader;
import com.talnoria.ahd.mder.MderWriter;
import com.talnoria.ahd.mder.OverflowException;
import com.talnoria.ahd.mder.UnderflowException;
import com.talnoria.ahd.transport.Grade;
import com.talnoria.ahd.transport.Transport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

final class AssociationStateMachine implements EventHost
{
    /**
     * Abort reason 0. It is used for most ABRTs sent here and most faults raised here; a response
     * timeout aborts with its own id instead.
     */
    static final AsnTypes.NumberValue abortEvent = new AsnTypes.NumberValue(0);
    /**
     * Passed into IllegalStateFault together with an option's value when a PRST message is refused
     * during configuration, in place of abortEvent.
     */
    static final AsnTypes.DataKind rejectReason =
        new AsnTypes.DataKind(1);

    /**
     * The AHD's time recorded at the time of a GET request.
     */
    private Calendar ahdTime;
    
    /**
     * Timer that runs the timeout tasks when the next one is due.
     */
    private ResponseTimer timeoutTimer = new ResponseTimer();
    
    /**
     * Pending timeout tasks, keyed by the time they are due.
     */
    private final TreeMap<Long, Runnable> timeoutTasks =
        new TreeMap<Long, Runnable>();
    
    /**
     * True the association has been closed.
     */
    private boolean closed = false;

    /**
     * The APDU dispatcher when receiving APDUs in
     * the current state.
     */
    private final IncomingApduHandler incomingHandler;

    /**
     * The file where APDUs passed between the device under test and
     * AHD are logged.
     */
    private File apduDumpFile = null;

    
    /**
     * The state of the FSM.
     */
    private AssociationState state;

    /**
     * Objects to notify when the state of
     * the association FSM changes.
     */
    private final List<StateGate> stateListeners = 
        new LinkedList<StateGate>();

    /**
     * The pending association response timeout task.
     */
    private TimeoutTask responseTimeout = null;

    /**
     * Requests received while in the OPERATING_PEND state.
     */
    private final List<AsnTypes.Option> queuedRequests = new LinkedList<AsnTypes.Option>();

    /**
     * The request to be processed when the
     * exchange is complete.
     */
    private AsnTypes.Option pendingRequest = null;

    /**
     * The device's response kept until the
     * exchange is complete.
     */
    private AsnTypes.TaggedListEntry pendingResponse = null;
    
    /**
     * Carries every reply. It is flushed when a received APDU fails with a DeviceException or a
     * send fails, and getTransport hands out this same instance.
     */
    private final Transport transport;
    
    /**
     * Handles the requests and state changes on behalf of the application.
     */
    private final TransactionHost stateHandler;
    
    /**
     * 
     * @param input a 20601 association state.
     * @return the base state of the input state; the current state for states without a base state.
     */
    private AssociationState toBaseState(AssociationState input)
    {
        AssociationState result;
        // The three waiting sub-states collapse into CONFIGURING and OPERATING_PEND into
        // OPERATING, so callers such as currentState can test a whole phase; e.g. WAITING_MDS
        // gives CONFIGURING.
        switch(input)
        {
        case WAITING_BOTH:
        case WAITING_CONFIG:
        case WAITING_MDS:
            result = AssociationState.CONFIGURING;
            break;

        case OPERATING_PEND:
            result = AssociationState.OPERATING;
            break;

        default:
            result = this.state;
        }

        return result;
    }

    /**
     * Dump given bytes to a String buffer with the specified
     * length and return that string buffer.
     *
     * @param p The bytes to dump.
     *
     * @param length The number of bytes to dump.
     *
     * @return The hex dump of bytes.
     */
    private static String hexDump(byte[] p, int length) {
        // Each byte takes at most four characters: two hex digits, a comma and a space.
        StringBuffer buffer = new StringBuffer(length * 4);

        for (int i = 0; i < length; i++) {
            String result;
            int tmp = p[i];

            // Java bytes are signed, so 0x80 to 0xFF arrive as -128 to -1 and are lifted by 256
            // before formatting; e.g. -1 becomes 255 and prints FF.
            if (tmp < 0) {
                tmp += 256;
                result = Integer.toHexString(tmp).toUpperCase();
            }
            else {
                result = Integer.toHexString(tmp).toUpperCase();
            }

            // Values under 0x10 get a leading zero so every byte shows two digits. Traced for {5,
            // -1}, the buffer reads "05, FF, " before the final comma is removed.
            if (tmp < 0x10) {
                buffer.append('0');
            }
            buffer.append(result + ", ");
        }

        // delete the trailing comma
        buffer.delete(buffer.length() - 2, buffer.length() - 1);
        return buffer.toString().toUpperCase();
    }

    /**
     * Append the APDU to a dump file in the directory given by
     * NexusAgent.getLabel().
     *
     * @param data Data of Apdu.
     */
    private void dumpApdu(byte[] data){

        // Dumping happens only when a label directory is set; otherwise the call does nothing.
        if (NexusAgent.getLabel() != null)
        {

            //  Create the filename if it isn't already created.
            if (apduDumpFile == null)
            {
                // The file name is fixed on the first call from the current date and time, and
                // every later APDU of this machine is appended to that same file.
                SimpleDateFormat dateFormat = new
                    SimpleDateFormat("yyyy.MM.dd_HH:mm:ss");
                Date date = new Date();
                apduDumpFile = new File(NexusAgent.getLabel() +
                                        File.separator + "APDUDump" +
                                        dateFormat.format(date) + ".apdu");
                try
                {
                    // When createNewFile returns false the error is only logged and the append
                    // below still runs; only an IOException here ends the call.
                    if(!apduDumpFile.createNewFile())
                    {
                        NexusAgent.logger.log(Logger.LogLevel.Error,
                            Logger.Component.ApduDispatch, "Error creating " +
                                "file "+ apduDumpFile.toString() +
                                    " for APDU dumping");
                    }

                }
                catch (IOException e)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Error,
                        Logger.Component.ApduDispatch,
                            "Exception creating file " +
                                apduDumpFile.toString() + " for APDU dumping"
                            + "\nException message is " + e.getMessage());
                    return;
                }
            }

            //  Append the APDU data to the file.
            try
            {
                // The stream is opened in append mode for each APDU and closed in the finally
                // block even if the write fails, so no handle stays open between calls.
                FileOutputStream outFile = new FileOutputStream(apduDumpFile,
                    true);
                try
                {
                    outFile.write(data);
                    outFile.flush();
                }
                finally
                {
                    outFile.close();
                }
            }
            catch (IOException e)
            {
                NexusAgent.logger.log(Logger.LogLevel.Error,
                    Logger.Component.ApduDispatch,
                        "Exception writing to file " +
                            apduDumpFile.toString() + " for APDU dumping" +
                        "Exception message is " + e.getMessage());
            }
        }

    }

    /**
     * Log what kind of APDU it was, and what type of APDU it was.
     *
     * In addition, stores the bytes from the APDU into a file.
     */
    private void logApdu(byte[] data, boolean incoming)
    {

        // The first two bytes are the APDU's choice tag, which selects the label. This reader is
        // separate from the one handleApdu decodes, so these reads do not move the processing
        // position.
        MderReader reader = new MderReader(data);
        int recognizeHelper = reader.readUnsignedShort();
        String logMessage = new String();

        ///  First, definitely log whether we received or sent the APDU.
        if (incoming) {
            logMessage += "RECEIVED Apdu type is ";
        }
        else {
            logMessage += "SENT Apdu type is ";
        }

        switch(recognizeHelper)
        {
            ///  Association establishment APDUs.
            case 0xE200:
                logMessage += "AARQ\n";
                break;

            case 0xE300:
                logMessage += "AARE\n";
                break;

            case 0xE400:
                logMessage += "RLRQ\n";
                break;

            case 0xE500:
                logMessage += "RLRE\n";
                break;
            
            case 0xE600:
                logMessage += "ABRT\n";
                break;

            case 0xE700:
                // For a PRST the code skips six bytes and reads the next two-byte choice. For
                // event reports it then skips eight more bytes to reach the event type, and for
                // actions four more to reach the action type.
                logMessage += "PRST: ";
                //  Move 6 bytes ahead in the stream to reach the CHOICE.
                reader.readBytes(6);
                int recognizeSubHelper = reader.readUnsignedShort();
                switch(recognizeSubHelper)
                {
                    case 0x0100:
                    case 0x0101:
                        //  Skip 8 bytes to reach the event type.
                        reader.readBytes(8);
                        recognizeSubHelper = reader.readUnsignedShort();
                        switch(recognizeSubHelper)
                        {
                            case 0x0D1C:
                                logMessage += "Config Report\n";
                                break;
                            case 0x0D1D:
                            case 0x0D1E:
                            case 0x0D1F:
                            case 0x0D20:
                            case 0x0D22:
                            case 0x0D23:
                            case 0x0D24:
                            case 0x0D25:
                            case 0x0D26:
                            case 0x0D27:
                            case 0x0D28:
                            case 0x0D29:
                            case 0x0D2A:
                            case 0x0D2B:
                            case 0x0D2C:
                            case 0x0D2D:
                                logMessage += "Scan Event Report\n";
                                break;
                            case 0x0D21:
                                logMessage += "Segment Data Event\n";
                                break;
                            default:
                                logMessage += "Unknown Event Report type\n";
                                break;
                        }
                        break;
                    case 0x0103:
                        logMessage += "GET Request\n";
                        break;
                    case 0x0104:
                    case 0x0105:
                        logMessage += "SET Request\n";
                        break;
                    case 0x0106:
                    case 0x0107:
                        reader.readBytes(4);
                        recognizeSubHelper = reader.readUnsignedShort();
                        switch(recognizeSubHelper)
                        {
                            case 0x0C0C:
                                logMessage += "Clear Segment action\n";
                                break;
                            case 0x0C0D:
                                logMessage += "Get Segment info action\n";
                                break;
                            case 0x0C17:
                                logMessage += "Set time action\n";
                                break;
                            case 0x0C1C:
                                logMessage += "Trig transfer action\n";
                                break;
                            case 0x0C1D:
                                logMessage += "Set Base Offset Time action\n";
                                break;
                            default:
                                logMessage += "Unknown or unsupported action\n";
                                break;
                        }
                        break;

                    ///  Rors APDUs.
                    case 0x0201:
                        logMessage += "Rors Event Report\n";
                        break;
                    case 0x0203:
                        logMessage += "Rors GET\n";
                        break;
                    case 0x0205:
                        logMessage += "Rors SET ";
                        break;
                    case 0x0207:
                        logMessage += "Rors Action\n";
                        break;

                    ///  ROER, RORJ.
                    case 0x0300:
                        logMessage += "ROER\n";
                        break;
                    case 0x0400:
                        logMessage += "RORJ\n";
                        break;
                    default:
                        logMessage += "unknown\n";
                        break;
                }
                break;
            default:
                // An unrecognised tag is still logged with the full hex dump and written to the
                // dump file, like a recognised one, and the method then returns early.
                logMessage += "Unknown: Dumping all bytes.\n";
                NexusAgent.logger.log(Logger.LogLevel.Debug,
                    Logger.Component.ApduDispatch,
                        logMessage + hexDump(data, data.length));
                dumpApdu(data);
                return;
        }
        NexusAgent.logger.log(Logger.LogLevel.Debug,
            Logger.Component.ApduDispatch, logMessage +
                hexDump(data, data.length));
        dumpApdu(data);
    }

    /**
     * @param newState the state to change the state to.
     */
    private void changeState(AssociationState newState)
    {
        // The timer is cancelled for good on any request to disconnect, before the guard below, so
        // even a repeated disconnect cancels it.
        if(newState == AssociationState.DISCONNECTED)
            this.timeoutTimer.cancelTimer();
        
        // Once DISCONNECTED, only a move to UNASSOCIATED is accepted and every other request is
        // dropped silently; the constructor relies on this to leave its starting state.
        if((this.state == AssociationState.DISCONNECTED) &&
            (newState != AssociationState.UNASSOCIATED))
            return;

        // currentState() folds OPERATING_PEND into OPERATING, so leaving either for anything but
        // OPERATING resets the session handler, while OPERATING_PEND to OPERATING does not.
        if(currentState() == AssociationState.OPERATING &&
           newState != AssociationState.OPERATING)
        {
            this.stateHandler.reset();
        }
        else if((toBaseState(this.state) == AssociationState.CONFIGURING) && 
                (toBaseState(newState) != AssociationState.CONFIGURING) ||
                (this.state == AssociationState.DISASSOCIATING))
        {
            // The pending association response timeout is no longer needed.
            cancelTimeout(this.responseTimeout);
            // By Java precedence the test reads (leaving the configuring group) or (currently
            // DISASSOCIATING), so moving between waiting sub-states, e.g. WAITING_BOTH to
            // WAITING_MDS, keeps the timeout. Clearing the field also disarms a TimeoutTask that
            // already left the map, since it aborts only while it is still responseTimeout.
            this.responseTimeout = null;
        }

        // The old state is kept so the application hears both ends of the move.
        AssociationState priorState = this.state;
        this.state = newState;
        
        // Gates are checked against the new state even when it equals the old one. Each satisfied
        // gate is removed through the iterator before complete runs, so it fires at most once.
        Iterator<StateGate> listenerIterator = this.stateListeners.iterator();
        while(listenerIterator.hasNext())
        {
            StateGate current = listenerIterator.next();
            if(current.isAllowed(this.state))
            {
                listenerIterator.remove();
                current.complete(this.state);
            }
        }

        // The application is notified only on a real change; setting the same state again skips
        // it.
        if (priorState != newState)
        {
            //  Notifying a change in state to the application.
            NexusAgent.logger.log(Logger.LogLevel.Debug,
                Logger.Component.Boundary, "Entering Application " +
                    "AgentUpdateReceiver.notifyStateChange: " +
                        newState);
            stateHandler.getHost().updateReceiver.visitOrdering(
                this, priorState, newState);
            NexusAgent.logger.log(Logger.LogLevel.Debug,
                Logger.Component.Boundary, "Returning from Application " +
                    "AgentUpdateReceiver.notifyStateChange.");
        }
    }

    /**
     * Top-level APDU handler that does framing checking.
     *
     * @param input the reader over the APDU from the remote device.
     */
    private void handleApdu(MderReader input)
    {        
        try{
            // Nothing is decoded once disconnected, so bytes arriving after disconnect are
            // ignored.
            if (state != AssociationState.DISCONNECTED)
            {    
                // checkEnd runs before dispatch, so its exception reaches the codec branches below
                // before any handler acts.
                AsnTypes.TagChoice apdu = new AsnTypes.TagChoice(input);
                input.checkEnd();
                apdu.choice.accept(this.incomingHandler);
            }
        }
        catch(IllegalStateFault violation)
        {
            NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                Logger.Component.Process20601,
                "Illegal FSM state.",
                violation);
            if (state != AssociationState.DISCONNECTED)
            {
                // Sends what the violation carries: a ROER, or an ABRT after which the
                // association drops to UNASSOCIATED.
                dispatchApdu(violation.getVisitor());
                if(violation.isFromEvent())
                {
	            changeState(AssociationState.UNASSOCIATED);
                }
            }
        }
        catch(UnderflowException e)
        {
            NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                Logger.Component.MderCodec,
                "Incorrect MDER encoded APDU: FiniteStateMachine::filterApdu.", e);
            // Codec errors go through abortWith, which sends only when configuring, operating or
            // disassociating.
            abortWith(abortEvent);
        }
        catch(OverflowException e)
        {
            NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                Logger.Component.MderCodec,
                "Incorrect MDER encoded APDU: FiniteStateMachine::filterApdu.", e);
            abortWith(abortEvent);
        }
        catch(ErrorMessage e)
        {
            NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                Logger.Component.MderCodec,
                "Unknown APDU: FiniteStateMachine::filterApdu.", e);
            // Unlike the other failures, an unknown APDU always sends an ABRT and forces
            // UNASSOCIATED, whatever the state.
            dispatchApdu(new AsnTypes.SingleRef(abortEvent));
            changeState(AssociationState.UNASSOCIATED);
        }
        catch(NamedValue named)
        {
            NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                Logger.Component.Process20601,
                "Invalid 20601 behavior in FiniteStateMachine::filterApdu.", named);
            abortWith(abortEvent);
        }
        catch(DeviceException e)
        {
            NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                Logger.Component.mOxpInternal,
                "Internal error in FiniteStateMachine::filterApdu.", e);
            abortWith(abortEvent);
        }
        catch(Throwable t)
        {
            NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                Logger.Component.mOxpInternal,
                "Unexpected error in FiniteStateMachine::filterApdu.", t);
            // The final catch keeps any other failure inside the state machine; it too ends in
            // abortWith.
            abortWith(abortEvent);
        }
    }

    @Override
    public synchronized long transmit(byte[] input, Grade grade)
    {
        try {
            NexusAgent.logger.log(Logger.LogLevel.Info,
                Logger.Component.Transport,
                    "Filtering new APDU of size " + input.length);

            // With a label directory the APDU is classified and dumped; otherwise the logDecoded
            // flag alone gives a raw hex log.
            if (NexusAgent.getLabel() != null)
                logApdu(input, true);
            else if (NexusAgent.logDecoded)
                NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.ApduDispatch,
                        "RECEIVED\n" + hexDump(input, input.length));

            // Oversized APDUs are answered with a ROER or an abort
            // and not processed further.
            if (input.length > 64512)
                handleOversized(new MderReader(input));
            else
                handleApdu(new MderReader(input));

        } catch (DeviceException e) {
            // A DeviceException escaping the handlers flushes the transport and disconnects, which
            // also cancels the timer for good.
            this.transport.flush();
            disconnect();
            NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                Logger.Component.Transport, "Error processing APDU", e);
        }
        
        // nextTimeout() is an absolute time or -1, so the difference is the delay until the
        // earliest timeout. A task due 10000 ms from now gives 10000; an empty map gives a
        // negative delay, and scheduleExpiry then arms nothing.
        long nextTimeout = nextTimeout() - System.currentTimeMillis();
        this.timeoutTimer.scheduleExpiry(nextTimeout);
        // The caller receives this relative delay, not the absolute time that runTimeouts returns.
        return nextTimeout;
    }

    /**
     * Records the AHD's time at the time of a GET request.
     */
    @Override
    public void recordTime ()
    {
        NexusAgent.logger.log(Logger.LogLevel.Info,
            Logger.Component.Application,
                "AHD's time set at time of GET request");
        // Stores the local clock at call time; this method takes no lock.
        this.ahdTime = Calendar.getInstance();
    }

    @Override
    public synchronized void abortWith(AsnTypes.NumberValue abortEvent)
    {
        // Only the three associated base states send an ABRT and drop to UNASSOCIATED; in any
        // other state the call does nothing. If sending fails, dispatchApdu throws before
        // changeState, so the state stays as it was.
        switch(this.currentState())
        {
        case CONFIGURING:
        case OPERATING:
        case DISASSOCIATING:
            dispatchApdu(new AsnTypes.SingleRef(abortEvent));
            changeState(AssociationState.UNASSOCIATED);
            break;

        default:
            break;
        }
    }
    
    @Override
    public synchronized void dispatchApdu(AsnTypes.TagChoice.Acceptor apdu)
    {
        // The APDU is encoded once; the byte array is then read from the writer for logging and
        // again for sending.
        MderWriter output = new MderWriter();
        (new AsnTypes.TagChoice(apdu)).encode(output);
        try
        {
            NexusAgent.logger.log(Logger.LogLevel.Info,
                Logger.Component.ApduDispatch,
                "Dispatching APDU to device.");

            if (NexusAgent.getLabel() != null)
                logApdu(output.toByteArray(), false);
            else if (NexusAgent.logEncoded)
                NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.ApduDispatch,
                        "SENT\n" + hexDump(output.toByteArray(), output.toByteArray().length));

            // The third argument is nextTimeout(), an absolute time in milliseconds or -1 when no
            // timeout is pending.
            this.transport.send(
                output.toByteArray(),
                Grade.mediumBest,
                this.nextTimeout());
        }
        catch (IOException e)
        {
            NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                Logger.Component.ApduDispatch,
                "Failed to dispatch APDU to remote device.", e);
            // After a send failure the transport is flushed and the timer cancelled permanently,
            // because cancelTimer drops the Timer and scheduleExpiry never arms a null one.
            this.transport.flush();
            this.timeoutTimer.cancelTimer();
            // A send made from a handler inside handleApdu's try therefore ends in its NamedValue
            // branch.
            throw new NamedValue("Failed to send an APDU: " + e);
        }
    }

    /**
     * Answers an oversized APDU with a ROER or an abort.
     *
     * @param reader The MDER reader initialized with oversized APDU .
     */
    void handleOversized(MderReader reader)
    {
        NexusAgent.logger.log(Logger.LogLevel.Info,
            Logger.Component.Transport,
            "Handling an oversized APDU. Either a Roer or Abort is sent");
        // Only the two-byte tag is read here. 0xE700, which logApdu labels PRST, gets a reply in
        // the associated states, and any other tag goes to abortWith.
        switch (reader.readUnsignedShort())
        {
            case 0xE700:
                if (state == AssociationState.UNASSOCIATED
                    || state == AssociationState.DISCONNECTED)
                {
                    abortWith(new AsnTypes.NumberValue(0));
                }
                else
                {
                    // Four bytes are skipped, so the next unsigned short is the value echoed in
                    // the reply. The reply uses choice 0x0300, which logApdu labels ROER, and
                    // carries a KindBlob of DataKind 0x0017 with an empty value.
                    reader.readUint32();
                    dispatchApdu(new
                        AsnTypes.OptionWrap(new AsnTypes.Option(
                            new AsnTypes.IntBase2(reader.readUnsignedShort()),
                            0x0300, new AsnTypes.KindBlob(new
                                AsnTypes.DataKind(0x0017), new AsnTypes.EmptyValue()))));
                }
                break;

            default:
                abortWith(new AsnTypes.NumberValue(0));
                break;
        }
    }

    /**
     * Use this internal class to be able to perform an
     * abort when the timeout is reached.
     */
    private final class TimeoutTask implements Runnable
    {
        /**
         * The id becomes the abort reason when the task fires; onAarq creates the task with 3.
         */
        final int timeoutId;

        TimeoutTask(int id)
        {
            this.timeoutId = id;
        }

        @Override
        public void run()
        {
            // The task runs on the timer thread, so it takes the machine lock and aborts only if
            // it is still the current responseTimeout. A task replaced or cleared by changeState
            // after it left the map does nothing.
            synchronized(AssociationStateMachine.this)
            {
                if(this == AssociationStateMachine.this.responseTimeout)
                    abortWith(new AsnTypes.NumberValue(this.timeoutId));
            }
        }
    }

    @Override
    public void cancelTimeout(Runnable handle)
    {
        synchronized(this.timeoutTasks)
        {
            // Removes the first entry whose value equals this handle. A handle not in the map,
            // including null, leaves the map unchanged, since scheduleTimeout refuses null.
            this.timeoutTasks.values().remove(handle);
        }
    }
    
    @Override
    public void scheduleTimeout(Runnable nextFireHandle, long milliseconds)
    {
        // The timer is not rearmed here; the next transmit picks up the earliest due time.
        long scheduledTime = System.currentTimeMillis() + milliseconds;
        if(nextFireHandle == null)
        {
            throw new IllegalArgumentException();
        }

        // Since timeout tasks are stored in a sorted map,
        // same-time tasks are forced to have different times.
        boolean timeoutScheduled = false;
        synchronized(this.timeoutTasks)
        {
            while(!timeoutScheduled)
            {
                // put replaces any task at the same millisecond, and the displaced task is then
                // put one millisecond later, and so on. With A due at 1000 and C at 1001,
                // scheduling B for 1000 leaves B at 1000, A at 1001 and C at 1002.
                Runnable previousTask =
                    this.timeoutTasks.put(
                        scheduledTime++, nextFireHandle);
    
                // Retry with a different time offset.
                if(previousTask != null)
                {
                    nextFireHandle = previousTask;
                }
                else
                {
                    timeoutScheduled = true;
                }
            }
        }

        // The logged total is one past the last slot filled, 1003 in that example, so it is not
        // always the new task's due time.
        NexusAgent.logger.log(Logger.LogLevel.Debug, 
            Logger.Component.Timeout, 
                "Scheduled a timeout of " + 
                milliseconds + " milliseconds: " +
                "Total = " + (scheduledTime));
    }
    
    
    /**
     * @return the time the next timeout is expected.
     */
    private long nextTimeout()
    {
    	// when no timeout expected
    	long nextTimeout = -1;
        // A disconnected machine reports no timeout even when tasks remain in the map.
        if(this.state != AssociationState.DISCONNECTED
            && !this.timeoutTasks.isEmpty())
            nextTimeout = this.timeoutTasks.firstKey();
        
        return nextTimeout;
    }

    AssociationStateMachine(NexusAgent<?> input, Transport transport)
    {
        // Field initializers have already created the ResponseTimer and its Timer thread by this
        // point.
        this.incomingHandler = new IncomingApduHandler();
        this.state = AssociationState.DISCONNECTED;
        this.transport = transport;
        this.stateHandler = new AgentSession(input, this);

        // The state starts as DISCONNECTED so that this first move passes changeState's guard.
        // stateHandler must already be set, because changeState notifies the application through
        // it.
        this.changeState(AssociationState.UNASSOCIATED);
    }
    
    @Override
    public synchronized void disconnect()
    {
        try
        {
            // After this move handleApdu ignores input and changeState accepts only a move back to
            // UNASSOCIATED.
            changeState(AssociationState.DISCONNECTED);
            NexusAgent.logger.log(Logger.LogLevel.Info,
                Logger.Component.Transport, "Disconnecting ApduSink.");
        }
        catch (DeviceException e)
        {
            NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                Logger.Component.Transport,
                "Attempted to disconnect when already disconnected.", e);
        }
    }

    @Override
    public Transport getTransport()
    {
        return this.transport;
    }

    public synchronized AssociationState currentState()
    {
        // Sub-states are hidden, so WAITING_CONFIG reports CONFIGURING; toString gives the raw
        // state instead.
        return toBaseState(this.state);
    }

    public TransactionHost getStateHandler()
    {
        return this.stateHandler;
    }
    
    /**
     * Runs the earliest timeout task if it is due.
     * 
     * @return the time of the next timeout or -1 if there is no next timeout. 
     */
    public synchronized long runTimeouts()
    {
        try
        {
            Runnable expiredTask;
            synchronized(this.timeoutTasks)
            {
                // firstKey throws NoSuchElementException on an empty map, which the outer catch
                // turns into a log entry and a normal return.
                Long timeoutTime = this.timeoutTasks.firstKey();
                if(timeoutTime == null ||
                    System.currentTimeMillis() < timeoutTime)
                {
                    // No time has passed
                    return this.nextTimeout();
                }
                
                // The task leaves the map under its lock, so cancelTimeout can no longer reach it.
                // It then runs outside that lock but still under the machine lock, and at most one
                // task runs per call.
                expiredTask = this.timeoutTasks.remove(timeoutTime);
            }

            try
            {
                NexusAgent.logger.log(Logger.LogLevel.Warn,
                    Logger.Component.Timeout, "An operation timed out.");
                expiredTask.run();
            }
            catch(DeviceException e)
            {
                NexusAgent.logger.logWithError(Logger.LogLevel.Error,
                    Logger.Component.Timeout,
                    "Error running timeout task.", e);
            }
        } 
        catch(NoSuchElementException e)
        {
            NexusAgent.logger.log(Logger.LogLevel.Info,
                Logger.Component.Timeout, "The timeout tasks are empty.");
        }
        
        // ExpiryTask ignores this result, so further due tasks wait until transmit arms the timer
        // again or runTimeouts is called again.
        return this.nextTimeout();
    }

    /**
     * Schedules a call to runTimeouts() when the next timeout is due.
     */
    public final class ResponseTimer
    {
        private Timer timer;
        private ExpiryTask expiryTask;

        public ResponseTimer()
        {
            // java.util.Timer starts its own thread here, and every ExpiryTask runs on it.
            this.timer = new Timer();
            this.expiryTask = new ExpiryTask();
        }

        public void cancelTimer()
        {
            if(this.timer != null)
            {
                // A cancelled Timer cannot be reused, so it is set to null and no later
                // scheduleExpiry arms anything for this machine.
                this.timer.cancel();
                this.timer = null;
            }
        }

        public void scheduleExpiry(long delay)
        {
            // Any earlier ExpiryTask is cancelled first. cancel returns false for the initial
            // task, which was never scheduled, and for one that already ran.
            if(!this.expiryTask.cancel())
            {
                NexusAgent.logger.log(Logger.LogLevel.Debug, 
                    Logger.Component.Process20601, 
                    "---> Timeout thread has already been canceled or was never started");
            }
            else
            {
                NexusAgent.logger.log(Logger.LogLevel.Debug, 
                    Logger.Component.Process20601, 
                    "---> Timeout thread has been canceled");
            }

            // A fresh ExpiryTask is created each time because a TimerTask can be scheduled only
            // once, and it is armed only for a positive delay.
            if(this.timer != null && delay > 0 &&
                currentState() != AssociationState.UNASSOCIATED &&
                currentState() != AssociationState.DISCONNECTED)
            {
                this.timer.schedule(this.expiryTask = new ExpiryTask(),
                    delay);

                NexusAgent.logger.log(Logger.LogLevel.Debug, 
                    Logger.Component.Process20601, 
                    "---> Timeout thread has been started with timeout " + delay);
            }
        }

        public class ExpiryTask extends TimerTask
        {
            @Override
            public void run()
            {
                NexusAgent.logger.log(Logger.LogLevel.Debug, 
                    Logger.Component.Process20601, 
                    "---> Timeout has been triggered.");
                // Runs on the Timer thread and takes the machine lock through runTimeouts.
                AssociationStateMachine.this.runTimeouts();
            }
        }
    }

    @Override
    public boolean isClosed()
    {
        return this.closed;
    }

    @Override
    public void close()
    {
        // Only sets the flag read by isClosed; no connection or timer is touched.
        this.closed = true;
    }

    /**
     * Dispatches received APDUs by their type.
     */
    private final class IncomingApduHandler
        implements AsnTypes.TagChoice.Visitor
    {
        /**
         * An AARE is always rejected.
         *
         * @param response The wrapper object that encapsulates the AARE APDU.
         */
        public Void onAare(AsnTypes.PairSeq response)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error,
                Logger.Component.Process20601,
                "Received an AARE.");
            // An AARE raises an abort fault in every state, and handleApdu turns that fault into a
            // reply.
            throw new IllegalStateFault(abortEvent);
        }
        
        /**
         * Receive and entertain the association request APDU.
         *
         * @param request The wrapper object that encapsulates the AARQ APDU.
         */
        public Void onAarq(AsnTypes.IndexedPair request)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug,
                Logger.Component.Process20601,
                "Received an AARQ.");
            
            // An AARQ is accepted only while UNASSOCIATED; anywhere else it raises an abort fault.
            if(state != AssociationState.UNASSOCIATED)
            {
                throw new IllegalStateFault(abortEvent);
            }

            // The handler's verdict picks the next state. 0 moves to OPERATING_PEND with an empty
            // queue, and 3 enters WAITING_BOTH with a 10000 ms response timeout that aborts with
            // reason 3. Any other value leaves the state UNASSOCIATED.
            switch(stateHandler.handleConfigReport(request).value)
            {
            case 0:
                queuedRequests.clear();
                changeState(AssociationState.OPERATING_PEND);
                break;

            case 3:
                changeState(AssociationState.WAITING_BOTH);
                responseTimeout = new TimeoutTask(3);
                scheduleTimeout(responseTimeout, 10000);
                break;

            default:
                break;
            }
            return null;
        }
        
        /**
         * Processes the message carried by a PRST APDU.
         *
         * @param presentation The wrapper object that encapsulates the PRST APDU.
         */
        public Void onPrst(AsnTypes.OptionWrap presentation)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug,
                Logger.Component.Process20601,
                    "Received a PRST.");
            // The handler keeps the whole option for forwarding, queuing and refusals, while the
            // visit dispatches on the option's body type.
            OutgoingApduHandler apduHandler =
                new OutgoingApduHandler(presentation.option);
            presentation.option.body.accept(apduHandler);
            return null;
        }
        
        /**
         * Close an association by processing a RLRE command.
         *
         * @param response the wrapper object that encapsulates the RLRE APDU.
         */
        public Void onRlre(AsnTypes.SecondCodeWrap response)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug,
                Logger.Component.Process20601,
                    "Received an RLRE.");

            // An RLRE is expected only while DISASSOCIATING. The move to UNASSOCIATED also drops
            // the response timeout, since changeState cancels it on leaving DISASSOCIATING.
            if (state != AssociationState.DISASSOCIATING)
            {
                throw new IllegalStateFault(abortEvent);
            }
            changeState(AssociationState.UNASSOCIATED);
            return null;
        }
        
        /**
         * Processes an RLRQ command which requests the AHD to end the association with a remote device.
         *
         * @param request the wrapper object that encapsulates the RLRQ APDU.
         */
        public Void onRlrq(AsnTypes.FirstCodeWrap request)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug,
                Logger.Component.Process20601,
                "Received an RLRQ.");
            
            // In CONFIGURING or OPERATING, including their sub-states, an RLRE with code 0 is sent
            // and the association ends. While DISASSOCIATING the RLRE is sent but the state stays.
            // Anywhere else an ABRT is sent and the state is kept.
            switch(currentState())
            {
            case CONFIGURING:
            case OPERATING:
                dispatchApdu(new AsnTypes.SecondCodeWrap(new AsnTypes.SecondCode(0)));
                changeState(AssociationState.UNASSOCIATED);
                break;
            
            case DISASSOCIATING:
                dispatchApdu(new AsnTypes.SecondCodeWrap(new AsnTypes.SecondCode(0)));
                break;

            default:
                dispatchApdu(new AsnTypes.SingleRef(abortEvent));
                break;
            }
            return null;
        }
        
        /**
         * Receive and entertain the abort command APDU.
         *
         * @param abortion the wrapper object that encapsulates the ABRT APDU.
         */
        public Void onAbrt(AsnTypes.SingleRef abortion)
        {
            NexusAgent.logger.log(Logger.LogLevel.Warn,
                Logger.Component.Process20601,
                "Received an ABRT.");

            // No reply is sent to an ABRT; the machine only drops to UNASSOCIATED unless it is
            // already there.
            if(currentState() != AssociationState.UNASSOCIATED)
            {
                changeState(AssociationState.UNASSOCIATED);
            }
            return null;
        }

        /**
         * Each visit overload ties one decoded type to a handler: PairSeq to AARE, IndexedPair to
         * AARQ, OptionWrap to PRST, SecondCodeWrap to RLRE, FirstCodeWrap to RLRQ and SingleRef to
         * ABRT.
         */
        @Override
        public Object visit(AsnTypes.PairSeq response)
        {
            return onAare(response);
        }

        @Override
        public Object visit(AsnTypes.IndexedPair request)
        {
            return onAarq(request);
        }

        @Override
        public Object visit(AsnTypes.OptionWrap presentation)
        {
            return onPrst(presentation);
        }

        @Override
        public Object visit(AsnTypes.SecondCodeWrap response)
        {
            return onRlre(response);
        }

        @Override
        public Object visit(AsnTypes.FirstCodeWrap request)
        {
            return onRlrq(request);
        }

        @Override
        public Object visit(AsnTypes.SingleRef abortion)
        {
            return onAbrt(abortion);
        }
    }

    /**
     * Handles the message carried by a received PRST APDU
     * according to the association state.
     */
    private final class OutgoingApduHandler
        implements AsnTypes.Option.Visitor,
                   AsnTypes.StampedChoice.Visitor
    {
        /**
         * The whole option from the PRST. Visits see only its body, so handlers use this field
         * when forwarding, queuing or refusing.
         */
        private final AsnTypes.Option apdu;

        OutgoingApduHandler(AsnTypes.Option apdu)
        {
            this.apdu = apdu;
        }

        private IllegalStateFault protocolError()
        {
            // While configuring, a refusal carries the option's value and rejectReason; in other
            // states it is a plain abort fault.
            return currentState() == AssociationState.CONFIGURING?
                new IllegalStateFault(apdu.value, rejectReason) :
                new IllegalStateFault(abortEvent);
        }
        
        private Void handleEvent(AsnTypes.Option.Acceptor event)
        {
            // Switches on the raw state, so OPERATING_PEND queues the entry for later replay and
            // OPERATING forwards it. Every other state, including the configuring sub-states, is
            // refused.
            switch(state)
            {
            case OPERATING:
                stateHandler.onResponse(apdu);
                break;

            case OPERATING_PEND:
                queuedRequests.add(apdu);
                break;

            default:
                throw protocolError();
            }
            return null;
        }
        
        private Void handleRequest()
        {
            // Uses the base state, so requests are forwarded in every configuring sub-state and in
            // OPERATING_PEND as well.
            switch(currentState())
            {
            case CONFIGURING:
            case OPERATING:
                stateHandler.onResponse(apdu);
                return null;

            default:
                throw new IllegalStateFault(abortEvent);
            }
        }

        /**
         * Completes the exchange with the pending response and
         * request, then changes the state according to the result.
         */
        private void finishExchange()
        {
            try
            {
                // The stored response and request decide the outcome. 0 enters OPERATING, which
                // also drops the response timeout; 1 or 2 return to WAITING_BOTH with the timeout
                // kept; other values leave the state unchanged.
                switch(stateHandler.handleConfigRequest(pendingResponse, pendingRequest).value)
                {
                case 0:
                    changeState(AssociationState.OPERATING);
                    break;

                case 1:
                case 2:
                    changeState(AssociationState.WAITING_BOTH);
                    break;

                default:
                    break;
                }
            }
            finally
            {
                // Both fields are cleared even if the handler throws, so the next exchange cannot
                // pair with stale data.
                pendingResponse = null;
                pendingRequest = null;
            }
        }

        /**
         * Each visit forwards to the matching handle overload below, chosen at compile time by the
         * parameter type.
         */
        @Override
        public Object visit(AsnTypes.EntryGroup apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.KindBlob apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.StampedChoice apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.StampedCodedBlob apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.CodeListEntry apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.TaggedListEntry apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.DataRefHolder apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.KeyedBytesGroup apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.TextGroup apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.ItemBytesGroup apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.ItemTextGroup apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.ItemListGroup apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.KeyedListGroup apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.RefSpanText apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.EntryListHolder apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.TaggedListOption apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.ChoiceBody apdu)
        {
            return handle(apdu);
        }

        @Override
        public Object visit(AsnTypes.ChoiceTwo apdu)
        {
            return handle(apdu);
        }

        public Void handle(AsnTypes.EntryGroup apdu)
        {
            // The request and the response may arrive in either order. With the request first,
            // WAITING_BOTH moves to WAITING_MDS here and the response then finishes the exchange.
            // With the response first, WAITING_CONFIG is entered in the TaggedListEntry handler
            // and this request finishes it.
            switch(state)
            {
            // The session is initialized only when the request comes first. The cast to
            // AgentSession holds because the constructor creates stateHandler as one.
            case WAITING_BOTH:
                ((AgentSession)stateHandler).initialize();
                pendingRequest = this.apdu;
                changeState(AssociationState.WAITING_MDS);
                break;

            case WAITING_CONFIG:
                pendingRequest = this.apdu;
                finishExchange();
                break;

            default:
                throw new IllegalStateFault(abortEvent);
            }
            return null;
        }

        public Void handle(AsnTypes.KindBlob apdu)
        {
            return handleRequest();
        }

        public Void handle(AsnTypes.StampedChoice apdu)
        {
            // The body is visited again with this same handler, so the nested message is handled
            // while this.apdu still refers to the outer option.
            return (Void) apdu.body.accept(this);
        }

        public Void handle(AsnTypes.StampedCodedBlob apdu)
        {
            // Refused in every state; CodeListEntry, EntryListHolder and ChoiceBody are handled
            // the same way.
            throw new IllegalStateFault(abortEvent);
        }

        public Void handle(AsnTypes.CodeListEntry apdu)
        {
            throw new IllegalStateFault(abortEvent);
        }

        public Void handle(AsnTypes.TaggedListEntry options)
        {
            switch(state)
            {
            case WAITING_BOTH:
            case WAITING_MDS:
                // A non-zero result while waiting refuses the exchange with rejectReason rather
                // than aborting.
                if(options.intBase.value != 0)
                {
                    throw new IllegalStateFault(apdu.value, rejectReason);
                }

                // The response is stored before forwarding. Afterwards, WAITING_MDS means the
                // request came first, so the exchange completes; WAITING_BOTH moves on to
                // WAITING_CONFIG to wait for the request.
                pendingResponse = options;
                stateHandler.onResponse(apdu);
                if(state == AssociationState.WAITING_MDS)
                {
                    finishExchange();
                }
                else
                {
                    changeState(AssociationState.WAITING_CONFIG);
                }
                break;

            case OPERATING:
                stateHandler.onResponse(apdu);
                break;

            case OPERATING_PEND:

                // A failed result is queued with the other requests.
                if(options.intBase.value != 0)
                {
                    queuedRequests.add(this.apdu);
                    break;
                }

                try
                {
                    // Moving from OPERATING_PEND to OPERATING does not reset the session handler,
                    // since changeState resets only when the new state is not OPERATING. The
                    // queued entries are then forwarded in arrival order.
                    stateHandler.onResponse(this.apdu);
                    changeState(AssociationState.OPERATING);
                    
                    // Send the requests queued so far.
                    for(AsnTypes.Option req : queuedRequests)
                    {
                        stateHandler.onResponse(req);
                    }
                }
                finally
                {
                    // The queue is emptied even if forwarding throws, so no entry is replayed
                    // twice.
                    queuedRequests.clear();
                }
                break;

            default:
                throw protocolError();
            }
            return null;
        }

        public Void handle(AsnTypes.DataRefHolder request)
        {
            return handleRequest();
        }

        public Void handle(AsnTypes.KeyedBytesGroup apdu)
        {
            // These event types pass the outer option's body to handleEvent, which decides by
            // state alone.
            return handleEvent(this.apdu.body);
        }

        public Void handle(AsnTypes.TextGroup apdu)
        {
            return handleEvent(this.apdu.body);
        }

        public Void handle(AsnTypes.ItemBytesGroup apdu)
        {
            return handleEvent(this.apdu.body);
        }

        public Void handle(AsnTypes.ItemTextGroup apdu)
        {
            return handleEvent(this.apdu.body);
        }

        public Void handle(AsnTypes.ItemListGroup apdu)
        {
            return handleEvent(this.apdu.body);
        }

        public Void handle(AsnTypes.KeyedListGroup apdu)
        {
            return handleEvent(this.apdu.body);
        }

        public Void handle(AsnTypes.RefSpanText apdu)
        {
            return handleEvent(this.apdu.body);
        }

        public Void handle(AsnTypes.EntryListHolder apdu)
        {
            throw new IllegalStateFault(abortEvent);
        }

        public Void handle(AsnTypes.TaggedListOption result)
        {
            return handleEvent(result);
        }

        public Void handle(AsnTypes.ChoiceBody result)
        {
            throw new IllegalStateFault(abortEvent);
        }

        public Void handle(AsnTypes.ChoiceTwo result)
        {
            return handleEvent(result);
        }
    }

    @Override
    public synchronized String toString()
    {
        // Reports the raw state, so sub-states such as WAITING_MDS appear here while currentState
        // hides them.
        return this.state.toString();
    }
}
