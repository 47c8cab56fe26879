/*
 * Holds two untyped slots, state and extra, whose types depend on the kind chosen by the
 * constructor, with methods that each cast the slots to the types they need. Kind 7 keeps
 * per-holder info records in a map plus a sparse list, used by putListener, removeListener,
 * clearPending and dropEntry. Kind 10 keeps two synchronized weak maps that failPending fails in
 * bulk, and onComplete removes finished sources from such a map. Kinds 6, 3, 4 and 1 back bounds
 * matching, resource lookup, tracing and entry lists, and inset padding. The array-shifting
 * methods and the WebSocket callbacks use slots filled through the generic constructors, so
 * calling a method on a holder built for other types fails its cast.
 */
package app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Trace;
import android.util.SparseIntArray;
import android.view.View;

import com.google.android.gms.common.api.Status;
import com.telbeza.R;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

public final class TypedHolder implements ResponseCallback, TaskContinuation, ReleaseCallback {
    /**
     * Fixed per constructor; toString reads it, and only kind 8 prints the slots as bounds.
     */
    public final int kind;
    /**
     * Type varies with kind; ensureCapacity replaces it with a larger array, so callers reread it
     * after growing.
     */
    public Object state;
    public Object extra;

    /**
     * Stores the arguments unchecked; note the order state, kind, extra, unlike the four-argument
     * constructor.
     */
    public TypedHolder(Object obj, int i, Object o2) {
        this.kind = i;
        this.state = obj;
        this.extra = o2;
    }

    /**
     * Sets info as the post-layout entry of holder, taking a pooled record on first use, so
     * removeListener(holder, 8) returns it later.
     */
    public void putListener(ItemHolder holder, HolderInfo info) {
        IndexedMap records = (IndexedMap) state;
        InfoRecord record = (InfoRecord) records.getOrDefault(holder, null);
        if (record == null) {
            record = InfoRecord.obtain();
            records.put(holder, record);
        }
        record.postInfo = info;
        // Bit 8 marks a post entry; bit 4, read by removeListener, marks a pre entry.
        record.flags = record.flags | 8;
    }

    /**
     * Takes the value first and the key second: appendEntry(5, "size") adds "size: 5" to the list
     * in extra, and returning this lets calls chain.
     */
    public final TypedHolder appendEntry(Object entry, String key) {
        NullChecks.checkParameter(entry, "value");
        String str = entry.toString();
        ArrayList arrayList = (ArrayList)extra;
        arrayList.add(key + ": " + str);
        return this;
    }

    @Override
    public final Object extractMessenger(PendingTask task) {
        RpcClient host = (RpcClient)state;
        host.getClass();
        if (task.isSuccessful()) {
            Bundle bundle = (Bundle)task.getResult();
            if (bundle != null && bundle.containsKey("google.messenger")) {
                Bundle bundle2 = (Bundle)extra;
                TaskImpl pending = host.send(bundle2);
                InlineExecutor executor = InlineExecutor.INSTANCE;
                BundleContinuation continuation = BundleContinuation.INSTANCE;
                pending.getClass();
                TaskImpl result = new TaskImpl();
                ContinuationListener listener = new ContinuationListener(executor, continuation, result);
                // The listener is queued before notifyListeners runs, so it is in place when the
                // pending task reports.
                pending.listeners.enqueue(listener);
                pending.notifyListeners();
                return result;
            }
        }
        return task;
    }

    /**
     * Grows the array so that index needed is valid, padding new slots with -1.
     */
    public final void ensureCapacity(int needed) {
        int[] positions = (int[])state;
        if (positions == null) {
            // First allocation is at least 11 slots: needed 3 gives max(3, 10) + 1 = 11, all set
            // to -1.
            int[] newArr = new int[Math.max(needed, 10) + 1];
            state = newArr;
            Arrays.fill(newArr, -1);
        } else if (needed >= positions.length) {
            int newLen = positions.length;
            // Doubles until the length exceeds needed: length 11 with needed 30 goes 22, then 44;
            // old values are copied and slots 11 to 43 become -1.
            while (newLen <= needed) {
                newLen *= 2;
            }
            int[] newArr = new int[newLen];
            state = newArr;
            System.arraycopy(positions, 0, newArr, 0, positions.length);
            Arrays.fill((int[])state, positions.length, ((int[])state).length, -1);
        }
    }

    /**
     * Walks child indexes from start toward end, end excluded, in either direction; start 5 and
     * end 0 visit 5 down to 1, and start equal to end returns null at once.
     */
    public final View findFirstMatch(int start, int end, int flags1, int flags2) {
        BoundsCallback helper = (BoundsCallback)state;
        int parentStart = helper.getParentStart();
        int parentEnd = helper.getParentEnd();
        int direction = (end > start ? 1 : -1);
        View result = null;
        for (int i = start; i != end; i += direction) {
            View view;
            switch (helper.type) {
                case 0:
                    view = helper.layout.getChildAt(i);
                    break;
                default:
                    view = helper.layout.getChildAt(i);
                    break;
            }
            int left = helper.getChildStart(view);
            int right = helper.getChildEnd(view);
            // The one BoundFlags in extra is overwritten on each child, and matchesView writes it
            // too.
            BoundFlags bounds = (BoundFlags)extra;
            bounds.parentStart = parentStart;
            bounds.parentEnd = parentEnd;
            bounds.childStart = left;
            bounds.childEnd = right;
            // A match on flags1 returns at once; a flags value of 0 skips that test.
            if (flags1 != 0) {
                bounds.flags = flags1;
                if (bounds.boundsMatch()) {
                    return view;
                }
            }
            // Matches on flags2 are only remembered, so the last such child is returned when no
            // flags1 match turns up.
            if (flags2 != 0) {
                bounds.flags = flags2;
                if (bounds.boundsMatch()) {
                    result = view;
                }
            }
        }
        return result;
    }

    /**
     * Opens a platform trace section named by the string in state; the same thread must end it
     * with Trace.endSection.
     */
    public void beginTrace() {
        String name = (String)state;
        String section = name.concat("");
        NullChecks.checkParameter(section, "sectionName");
        Trace.beginSection(section);
    }

    public final String getStringByName(String name) {
        String packageName = (String)extra;
        Resources res = (Resources)state;
        // getIdentifier returns 0 when the package in extra has no string of that name, which is
        // mapped to null rather than passed to getString.
        int resId = res.getIdentifier(name, "string", packageName);
        if (resId == 0) {
            return null;
        }
        return res.getString(resId);
    }

    /**
     * Tests a single view with the same bound setup as findFirstMatch, using the fixed flag value
     * 24579.
     */
    public final boolean matchesView(View view) {
        BoundsCallback helper = (BoundsCallback)state;
        int parentStart = helper.getParentStart();
        int parentEnd = helper.getParentEnd();
        int left = helper.getChildStart(view);
        int right = helper.getChildEnd(view);
        BoundFlags bounds = (BoundFlags)extra;
        bounds.parentStart = parentStart;
        bounds.parentEnd = parentEnd;
        bounds.childStart = left;
        bounds.childEnd = right;
        bounds.flags = 24579;
        return bounds.boundsMatch();
    }

    /**
     * Does nothing until the array exists or when start lies past its end.
     */
    public final void onItemsInserted(int start, int count) {
        int[] positions = (int[])state;
        if (positions != null && start < positions.length) {
            int end = start + count;
            // Growing to end makes room for the shifted block. Example: length 11, start 2, count
            // 3 copies 11 - 2 - 3 = 6 entries from 2..7 to 5..10 and sets 2..4 to -1.
            ensureCapacity(end);
            int[] resized = (int[])state;
            System.arraycopy(resized, start, resized, end, resized.length - start - count);
            int[] shifted = (int[])state;
            Arrays.fill(shifted, start, end, -1);
            ArrayList list = (ArrayList)extra;
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    SpanItem item = (SpanItem)((ArrayList)extra).get(i);
                    int idx = item.position;
                    // Span items at or after the insertion point move up by count; earlier ones
                    // keep their position.
                    if (idx >= start) {
                        item.position = idx + count;
                    }
                }
            }
        }
    }

    /**
     * Reverses an insertion: with length 11, start 2 and count 3, the 6 entries at 5..10 move to
     * 2..7 and slots 8..10 become -1.
     */
    public final void onItemsRemoved(int start, int count) {
        int[] positions = (int[])state;
        if (positions != null && start < positions.length) {
            int end = start + count;
            ensureCapacity(end);
            int[] resized = (int[])state;
            System.arraycopy(resized, end, resized, start, resized.length - start - count);
            int[] shifted = (int[])state;
            Arrays.fill(shifted, shifted.length - count, shifted.length, -1);
            ArrayList list = (ArrayList)extra;
            if (list != null) {
                // Walking backward lets remove(i) drop items without skipping the next one.
                for (int i = list.size() - 1; i >= 0; i--) {
                    SpanItem item = (SpanItem)((ArrayList)extra).get(i);
                    int idx = item.position;
                    if (idx >= start) {
                        // Items inside the removed range are dropped; those after it move down by
                        // count.
                        if (idx < end) {
                            ((ArrayList)extra).remove(i);
                        } else {
                            item.position = idx - count;
                        }
                    }
                }
            }
        }
    }

    public final void onApplyInsets(InsetsWrapper windowInsets, List animations) {
        NullChecks.checkParameter(windowInsets, "insets");
        NullChecks.checkParameter(animations, "runningAnimations");
        InsetsImpl impl = windowInsets.impl;
        // Bottom inset is the bottom of inset type 8 minus that of type 2; 300 and 48 give 252,
        // stored as the view's bottomInset.
        int top = impl.getInsets(8).bottom - impl.getInsets(2).bottom;
        InsetsPaddingView view = (InsetsPaddingView)extra;
        view.bottomInset = top;
        // Reapplies padding, keeping the start value and recomputing top and end through the
        // view's helpers.
        view.updatePadding(view.paddingStart, InsetsPaddingView.paddingTopFor(view), InsetsPaddingView.paddingEndFor(view, view.endPadding), view.bottomInset);
    }

    /**
     * Clears removeFlag on holder's record and returns its pre info for 4 or post info for 8;
     * returns null when there is no record or the flag was not set.
     */
    public HolderInfo removeListener(ItemHolder holder, int removeFlag) {
        IndexedMap records = (IndexedMap) state;
        int index = records.indexOfKey(holder);
        if (index < 0) {
            return null;
        }
        InfoRecord record = (InfoRecord)records.valueAt(index);
        if (record == null || (record.flags & removeFlag) == 0) {
            return null;
        }
        record.flags = record.flags & ~removeFlag;
        HolderInfo listener = removeFlag == 4 ? record.preInfo : (removeFlag == 8 ? record.postInfo : null);
        if (listener == null) {
            // A set flag other than 4 or 8 yields no info and throws, after the flag has been
            // cleared.
            if (removeFlag != 4 && removeFlag != 8) {
                throw new IllegalArgumentException("Must provide flag PRE or POST");
            }
        }
        // 12 is 4 | 8: once neither pre nor post bit remains, the record leaves the map, is reset
        // and goes back to the pool.
        if ((record.flags & 12) == 0) {
            records.removeAt(index);
            record.flags = 0;
            record.preInfo = null;
            record.postInfo = null;
            InfoRecord.pool.release(record);
        }
        return listener;
    }

    /**
     * Clears bit 1 only; the record stays in the map even if its flags reach 0.
     */
    public void clearPending(ItemHolder holder) {
        IndexedMap records = (IndexedMap) state;
        InfoRecord record = (InfoRecord)records.getOrDefault(holder, null);
        if (record == null) {
            return;
        }
        record.flags = record.flags & ~1;
    }

    /**
     * Searches from the end and marks only the first matching slot as DELETED, setting garbage so
     * the list knows it holds deleted slots.
     */
    public void dropEntry(ItemHolder holder) {
        LongSparseList holders = (LongSparseList)extra;
        for (int i = holders.size() - 1; i >= 0; i--) {
            if (holder == holders.valueAt(i)) {
                Object[] values = holders.values;
                Object current = values[i];
                Object deleted = LongSparseList.DELETED;
                if (current != deleted) {
                    values[i] = deleted;
                    holders.garbage = true;
                }
                break;
            }
        }
        // The record is reset before release, so a pooled record never carries old info.
        IndexedMap records = (IndexedMap) state;
        InfoRecord record = (InfoRecord)records.remove(holder);
        if (record != null) {
            record.flags = 0;
            record.preInfo = null;
            record.postInfo = null;
            InfoRecord.pool.release(record);
        }
    }

    public void failPending(boolean isShutdown, Status status) {
        Map map = (Map)state;
        // Maps built by Collections.synchronizedMap lock on themselves, so each copy is taken
        // under that lock and the loops run over copies without it.
        synchronized (map) {
            map = new HashMap((Map)state);
        }
        HashMap sourceMap;
        synchronized ((Map)extra) {
            sourceMap = new HashMap((Map)extra);
        }
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (isShutdown || ((Boolean)entry.getValue()).booleanValue()) {
                // a matching entry of this map is rejected
                entry.getKey().getClass();
                throw new ClassCastException();
            }
        }
        // Each source whose value is true, or every source when isShutdown is set, is completed
        // with a StatusException carrying status.
        for (Map.Entry entry : (Set<Map.Entry>) sourceMap.entrySet()) {
            if (isShutdown || ((Boolean)entry.getValue()).booleanValue()) {
                CompletionSource source = (CompletionSource)entry.getKey();
                source.setException(new StatusException(status));
            }
        }
    }

    @Override
    public final void onComplete(PendingTask event) {
        CompletionSource key = (CompletionSource) state;
        ((Map)((TypedHolder)extra).extra).remove(key);
    }

    @Override
    public final void onFailure(HttpCall call, IOException e) {
        NullChecks.checkParameter(call, "call");
        ((WebSocketSession) state).fail(e, (HttpResponse)null);
    }

    @Override
    public final void onResponse(HttpCall call, HttpResponse response) {
        NullChecks.checkParameter(call, "call");
        HttpExchange exchange = response.exchange;
        WebSocketSession ws = (WebSocketSession) state;
        WebSocketStreams bodyObj;
        try {
            ws.checkUpgrade(response, exchange);
            bodyObj = exchange.newWebSocketStreams();
        } catch (IOException e) {
            if (exchange != null) {
                exchange.bodyComplete(true, true, (IOException) null);
            }
            ws.fail(e, response);
            HttpUtil.closeQuietly(response);
            return;
        }
        // parse the negotiated permessage-deflate parameters
        HeaderList headers = response.headers;
        int size = headers.size();
        boolean perMessageDeflate = false;
        boolean clientNoContextTakeover = false;
        boolean serverNoContextTakeover = false;
        boolean unexpectedValues = false;
        Integer clientMaxWindowBits = null;
        Integer serverMaxWindowBits = null;
        // Header names match case-insensitively and every matching header is parsed with the same
        // flags, so a parameter repeated across headers also counts as unexpected.
        for (int i = 0; i < size; i++) {
            if (StringUtils.equalsIgnoreCase(headers.name(i), "Sec-WebSocket-Extensions")) {
                String header = headers.value(i);
                int pos = 0;
                while (pos < header.length()) {
                    // extensionEnd bounds the current comma-separated extension, and tokenEnd the
                    // name before its first semicolon.
                    int extensionEnd = HttpUtil.delimiterOffsetDefault(header, ',', pos, 0, 4);
                    int tokenEnd = HttpUtil.delimiterOffset(header, ';', pos, extensionEnd);
                    String token = HttpUtil.trimSubstring(header, pos, tokenEnd);
                    pos = tokenEnd + 1;
                    // A second permessage-deflate flags unexpectedValues, but its parameters are
                    // still parsed.
                    if (token.equalsIgnoreCase("permessage-deflate")) {
                        if (perMessageDeflate) {
                            unexpectedValues = true;
                        }
                        while (pos < extensionEnd) {
                            int parameterEnd = HttpUtil.delimiterOffset(header, ';', pos, extensionEnd);
                            int assign = HttpUtil.delimiterOffset(header, '=', pos, parameterEnd);
                            String paramKey = HttpUtil.trimSubstring(header, pos, assign);
                            String paramVal;
                            // A parameter without '=' gets a null value; for the
                            // no_context_takeover flags only that form is accepted.
                            if (assign < parameterEnd) {
                                paramVal = HttpUtil.trimSubstring(header, assign + 1, parameterEnd);
                                // Strips one pair of surrounding quotes: "\"10\"" becomes "10".
                                if (paramVal.length() >= 2 && StringUtils.startsWith(paramVal, "\"", false) && paramVal.endsWith("\"")) {
                                    paramVal = paramVal.substring(1, paramVal.length() - 1);
                                    NullChecks.checkExpression(paramVal, "substring(...)");
                                }
                            } else {
                                paramVal = null;
                            }
                            pos = parameterEnd + 1;
                            if (paramKey.equalsIgnoreCase("client_max_window_bits")) {
                                if (clientMaxWindowBits != null) {
                                    unexpectedValues = true;
                                }
                                if (paramVal != null) {
                                    // A value that does not parse as an integer yields null, which
                                    // marks the response unexpected.
                                    clientMaxWindowBits = NumberParsing.toIntOrNull(paramVal);
                                } else {
                                    clientMaxWindowBits = null;
                                }
                                if (clientMaxWindowBits == null) {
                                    unexpectedValues = true;
                                }
                            } else if (paramKey.equalsIgnoreCase("client_no_context_takeover")) {
                                if (clientNoContextTakeover) {
                                    unexpectedValues = true;
                                }
                                if (paramVal != null) {
                                    unexpectedValues = true;
                                }
                                clientNoContextTakeover = true;
                            } else if (paramKey.equalsIgnoreCase("server_max_window_bits")) {
                                if (serverMaxWindowBits != null) {
                                    unexpectedValues = true;
                                }
                                if (paramVal != null) {
                                    serverMaxWindowBits = NumberParsing.toIntOrNull(paramVal);
                                } else {
                                    serverMaxWindowBits = null;
                                }
                                if (serverMaxWindowBits == null) {
                                    unexpectedValues = true;
                                }
                            } else if (paramKey.equalsIgnoreCase("server_no_context_takeover")) {
                                if (serverNoContextTakeover) {
                                    unexpectedValues = true;
                                }
                                if (paramVal != null) {
                                    unexpectedValues = true;
                                }
                                serverNoContextTakeover = true;
                            } else {
                                unexpectedValues = true;
                            }
                        }
                        perMessageDeflate = true;
                    } else {
                        // Any extension other than permessage-deflate marks the response
                        // unexpected.
                        unexpectedValues = true;
                    }
                }
            }
        }
        ws.extensions = new DeflateParameters(
            perMessageDeflate,
            clientMaxWindowBits,
            clientNoContextTakeover,
            serverMaxWindowBits,
            serverNoContextTakeover,
            unexpectedValues
        );
        // Any client_max_window_bits value triggers the close, whereas server_max_window_bits only
        // does outside 8..15: 7 closes, 15 passes.
        if (unexpectedValues || clientMaxWindowBits != null
                || (serverMaxWindowBits != null && (serverMaxWindowBits < 8 || serverMaxWindowBits > 15))) {
            // Queued messages are cleared and close code 1010 sent while holding the session's
            // lock.
            synchronized ((Object)ws) {
                ws.messageQueue.clear();
                ws.close(1010, "unexpected Sec-WebSocket-Extensions in response header");
            }
        }
        try {
            // The stream name joins the user agent with the redacted request URL held in extra.
            String name = HttpUtil.USER_AGENT + " WebSocket " + ((WebRequest) extra).url.redact();
            ((WebSocketSession) state).startStreams(name, bodyObj);
            WebSocketSession innerWs = (WebSocketSession) state;
            // onOpen is called before readLoop, so the listener sees the open before any message;
            // any exception here fails the session.
            innerWs.listener.onOpen(innerWs, response);
            ((WebSocketSession) state).readLoop();
        } catch (Exception e2) {
            ((WebSocketSession) state).fail(e2, (HttpResponse)null);
        }
    }

    @Override
    public String toString() {
        // Only kind 8 prints its slots as lower and upper bounds; every other kind uses the
        // default text.
        return this.kind != 8 ? super.toString() : "Bounds{lower=" + (InsetValues) state + " upper=" + (InsetValues) extra + "}" ;
    }

    /**
     * Takes extra before state, the reverse of the three-argument constructor; tag is not stored.
     */
    public TypedHolder(Object extraValue, Object stateValue, int kind, boolean tag) {
        this.kind = kind;
        this.extra = extraValue;
        this.state = stateValue;
    }

    /**
     * Keeps the app Resources with the package that owns a known string resource, so
     * getStringByName searches that package.
     */
    public TypedHolder(Context context) {
        this.kind = 3;
        ViewController.requireNonNull(context);
        Resources res = context.getResources();
        this.state = res;
        String pkg = res.getResourcePackageName(R.string.common_google_play_services_unknown_issue);
        this.extra = pkg;
    }

    /**
     * Exactly one slot is set: state to a Messenger or extra to a MessengerCompat, chosen by the
     * interface descriptor; any other descriptor throws RemoteException.
     */
    public TypedHolder(IBinder iBinder) throws RemoteException {
        this.kind = 13;
        String descriptor = iBinder.getInterfaceDescriptor();
        boolean isMessenger = Objects.equals(descriptor, "android.os.IMessenger");
        if (isMessenger) {
            this.state = new Messenger(iBinder);
            this.extra = null;
        } else {
            boolean isCompat = Objects.equals(descriptor, "com.google.android.gms.iid.IMessengerCompat");
            if (isCompat) {
                this.extra = new MessengerCompat(iBinder);
                this.state = null;
            } else {
                StringBuilder sb = new StringBuilder("Invalid interface descriptor: ");
                String s = String.valueOf(descriptor);
                sb.append(s);
                throw new RemoteException();
            }
        }
    }

    /**
     * Kinds 7, 10 and 11 get their paired structures; any other value leaves both slots null.
     */
    public TypedHolder(int which) {
        this.kind = which;
        switch (which) {
            case 7:
                IndexedMap newMap = new IndexedMap();
                this.state = newMap;
                LongSparseList newList = new LongSparseList();
                this.extra = newList;
                break;
            case 10:
                // Weak keys let entries vanish once a key is otherwise unreachable; the
                // synchronized wrappers are the locks that failPending takes.
                Map map1 = Collections.synchronizedMap(new WeakHashMap<>());
                this.state = map1;
                Map map2 = Collections.synchronizedMap(new WeakHashMap<>());
                this.extra = map2;
                break;
            case 11:
                AvailabilityChecker checker = AvailabilityChecker.INSTANCE;
                SparseIntArray sparseArray = new SparseIntArray();
                this.state = sparseArray;
                this.extra = checker;
                break;
            default:
                break;
        }
    }
    /**
     * Pairs the executor with an empty deque in extra.
     */
    public TypedHolder(ExecutorService executor) {
        this.kind = 5;
        NullChecks.checkParameter(executor, "executor");
        this.state = executor;
        ArrayDeque deque = new ArrayDeque();
        this.extra = deque;
    }

    /**
     * Gives beginTrace its section name and appendEntry an empty list.
     */
    public TypedHolder(String name) {
        this.kind = 4;
        this.state = name;
        ArrayList list = new ArrayList();
        this.extra = list;
    }

    /**
     * Creates the shared BoundFlags with flags 0, reused by findFirstMatch and matchesView.
     */
    public TypedHolder(BoundsCallback helper) {
        this.kind = 6;
        this.state = helper;
        BoundFlags bounds = new BoundFlags();
        bounds.flags = 0;
        this.extra = bounds;
    }

    /**
     * Only extra is set, leaving state null; onApplyInsets updates this view.
     */
    public TypedHolder(InsetsPaddingView extra) {
        this.kind = 1;
        this.extra = extra;
    }
}
