/*
 * Pairs outgoing requests with their responses and answers incoming event reports. onTask gives
 * each ScheduledTask a fresh handle, records it in pendingReports and sends it through the
 * TransactionHost. transform routes each received Option by tag: 512 and above is a response
 * looked up by handle, and anything lower is visited by this class, where only an event report
 * reaches processEventReport. That method builds a Transaction, hands it to the host and picks the
 * reply body. handleCounter, scanNumber and pendingReports persist across calls, and onDone resets
 * all three together.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.mder.Encodable;

import java.util.Map;
import java.util.TreeMap;

final class EventReportDispatcher extends DefaultVisitor implements Listener {
    /**
     * Maps a reply body to the tag of the Option carrying it: KindBlob gives 0x300,
     * StampedCodedBlob 0x201 and DataRefHolder 0x400, and every other variant throws NamedValue.
     * processEventReport produces only the latter two, so replies go out as 0x201 or 0x400.
     */
    private static final AsnTypes.Option.Visitor<Integer> integerResponseMapper = new AsnTypes.Option.Visitor<Integer>() {
        private NamedValue invalidResponse() {
            return new NamedValue("Invalid event report response");
        }

        @Override
        public Integer visit(AsnTypes.KindBlob choiceTagged) {
            return codeFor(choiceTagged);
        }

        @Override
        public Integer visit(AsnTypes.StampedChoice eventReport) {
            return codeFor(eventReport);
        }

        @Override
        public Integer visit(AsnTypes.StampedCodedBlob choiceBytes) {
            return codeFor(choiceBytes);
        }

        @Override
        public Integer visit(AsnTypes.CodeListEntry handlePair) {
            return codeFor(handlePair);
        }

        @Override
        public Integer visit(AsnTypes.TaggedListEntry handleQuery) {
            return codeFor(handleQuery);
        }

        @Override
        public Integer visit(AsnTypes.DataRefHolder errorResult) {
            return codeFor(errorResult);
        }

        @Override
        public Integer visit(AsnTypes.EntryListHolder handleBinding) {
            return codeFor(handleBinding);
        }

        @Override
        public Integer visit(AsnTypes.TaggedListOption altHandleQuery) {
            return codeFor(altHandleQuery);
        }

        @Override
        public Integer visit(AsnTypes.ChoiceBody choiceBody) {
            return codeFor(choiceBody);
        }

        @Override
        public Integer visit(AsnTypes.ChoiceTwo choiceTwo) {
            return codeFor(choiceTwo);
        }

        public Integer codeFor(AsnTypes.KindBlob choiceTagged) {
            return 0x300;
        }

        public Integer codeFor(AsnTypes.StampedChoice eventReport) {
            throw invalidResponse();
        }

        public Integer codeFor(AsnTypes.StampedCodedBlob choiceBytes) {
            return 0x201;
        }

        public Integer codeFor(AsnTypes.CodeListEntry handlePair) {
            throw invalidResponse();
        }

        public Integer codeFor(AsnTypes.TaggedListEntry handleQuery) {
            throw invalidResponse();
        }

        public Integer codeFor(AsnTypes.DataRefHolder errorResult) {
            return 0x400;
        }

        public Integer codeFor(AsnTypes.EntryListHolder handleBinding) {
            throw invalidResponse();
        }

        public Integer codeFor(AsnTypes.TaggedListOption altHandleQuery) {
            throw invalidResponse();
        }

        public Integer codeFor(AsnTypes.ChoiceBody choiceBody) {
            throw invalidResponse();
        }

        public Integer codeFor(AsnTypes.ChoiceTwo choiceTwo) {
            throw invalidResponse();
        }
    };

    private final TransactionHost sink;
    /**
     * Tasks awaiting a response, keyed by the handle sent with their request. transform removes an
     * entry when its response arrives, and onDone cancels and drops the rest.
     */
    private final Map<AsnTypes.IntBase2, ScheduledTask> pendingReports = new TreeMap<AsnTypes.IntBase2, ScheduledTask>();
    /**
     * Last handle issued. onDone sets it to 1 and nextHandle asserts it is non-zero, which is why
     * the constructor calls onDone.
     */
    private int handleCounter = 0;
    /**
     * Next expected scan-report-no, replaced by the value each successfully built Transaction
     * reports.
     */
    private int scanNumber = 0;

    EventReportDispatcher(TransactionHost sink) {
        this.sink = sink;
        onDone();
    }

    private AsnTypes.Option registerReport(ScheduledTask request) {
        final AsnTypes.IntBase2 handle =  nextHandle();

        pendingReports.put(handle, request);
        AsnTypes.Option result = new AsnTypes.Option(handle, request.getKind(), request.getInfo());
        request.schedule();

        return result;
    }

    private AsnTypes.IntBase2 nextHandle() {
        assert handleCounter != 0;

        // Wrap around below 0xFFFF, restarting at 2
        if (++handleCounter >= 0xFFFF) handleCounter = 2;
        // From a reset counter of 1 the first handle is 2. The highest handle issued is 0xFFFE,
        // after which the increment reaches 0xFFFF and the next handle is 2 again.
        return new AsnTypes.IntBase2(handleCounter);
    }

    @Override
    public AsnTypes.Option transform(AsnTypes.Option option) throws InvalidResponseException {
        AsnTypes.Option result;

        // A response is matched by the handle in option.value. A handle with no pending task is
        // rejected with InvalidResponseException.
        if (option.tag >= 512) {
            ScheduledTask previousTask = pendingReports.remove(option.value);
            if (previousTask == null)
                throw new InvalidResponseException(option.body);

            try {
                // The finished task visits the response body and may return a follow-up task,
                // which is registered under a new handle and becomes the result. A null return
                // ends the exchange, and transform returns null.
                ScheduledTask nextRequest = (ScheduledTask) option.body.accept(previousTask);
                result = (nextRequest == null) ? null : registerReport(nextRequest);
            } finally {
                previousTask.cancel();
                previousTask.onStart();
            }
        } else {
            AsnTypes.Option.Acceptor acceptor = (AsnTypes.Option.Acceptor) option.body.accept(this);
            // Any payload other than an event report aborts through DefaultVisitor. Only code 257
            // with a body yields a reply, which reuses the incoming handle; otherwise null is returned.
            result = (option.tag == 257 && acceptor != null) ? new AsnTypes.Option(option.value, acceptor.accept(integerResponseMapper), acceptor) : null;
        }

        return result;
    }

    @Override
    public Object visit(AsnTypes.StampedChoice choice) {
        return processEventReport(choice);
    }

    @Override
    public void onDone() {
        // Returns the counter and scan number to their start values and cancels each pending task
        // before clearing the map.
        handleCounter = 1;
        scanNumber = 0;

        for (ScheduledTask task : pendingReports.values()) {
            task.cancel();
        }
        pendingReports.clear();
    }

    @Override
    public void onTask(ScheduledTask task) {
        sink.send(new AsnTypes.OptionWrap(registerReport(task)));
    }

    public final AsnTypes.Option.Acceptor processEventReport(final AsnTypes.StampedChoice arg) {
        sink.getHost();
        NexusAgent.logger.log(
                Logger.LogLevel.Debug,
                Logger.Component.Report,
                "Processing EventReportArgumentSimple.");

        // The report's object handle must name an object in the host's active map; otherwise
        // NamedValue is thrown and no reply is built.
        MetricRouter entry = sink.getActive().getByKey(arg.intBase);

        if (entry == null)
            throw new NamedValue("Object with handle " + arg.intBase.value + " does not exist");

        // scanNumber is replaced only after createEntry returns, so if createEntry throws, the
        // expected number stays as it was.
        final Transaction helper = entry.createEntry(sink, arg, scanNumber);
        scanNumber = helper.getScanNumber();

        final int numResults;

        if (helper.hasObservations()) {
            sink.getHost();
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Report, "Dispatching Observation Transaction.");
            numResults = sink.receiveObservation(helper);
        } else
            numResults = 0;

        AsnTypes.Option.Acceptor body = null;

        // The host's result count picks the reply. A count of 0, which also covers a report with
        // no observations, commits the result store and acknowledges with a StampedCodedBlob
        // echoing the handle and tag. A count of 1 gives null, so transform returns null. A count
        // of 2 gives error code 0x67, and any other value, negatives included, gives 0x12F.
        switch (numResults) {
            case 0 : {
                Encodable clock = helper.getClock();

                sink.setAuthorized(helper.getResultStore());
                body = new AsnTypes.StampedCodedBlob(
                        arg.intBase,
                        new AsnTypes.LongField(0xFFFFFFFFL),
                        new AsnTypes.Code(arg.tag),
                        clock);
                break;
            }
            case 1 : {
                body = null;
                break;
            }
            default: {
                body = new AsnTypes.DataRefHolder(new AsnTypes.DataRef(numResults == 2 ? 0x67 : 0x12F));
            }
        }
        return body;
    }
}
