/*
 * A process-wide event bus with three kinds of call: events, which are fire-and-forget or
 * synchronous; gets, which return a value; and sets, which return whether anything handled them.
 * Every dispatch first walks receivers registered for everything, then those registered under the
 * exact name, each time on a snapshot of the list. Asynchronous events are posted to one lazily
 * started HandlerThread, so they run one at a time in posting order and off the caller's thread.
 * Registration stores weak references, so a receiver must be strongly held elsewhere; cleared
 * references are skipped during dispatch and pruned when a receiver is registered. EventRequest
 * builds a one-shot request/reply pair on top of this.
 */
package com.renravia.cameralive.cameraliveapp.bizcontroller;

import android.os.Handler;
import android.os.HandlerThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide event bus. Receivers in receiversAll see every event, get and set. Named receivers
 * are keyed by name, for events, get and set alike. All receivers are held weakly.
 */
public class UIEventManager {
    private static UIEventManager _this =  new UIEventManager();
    /**
     * Created on the first asynchronous send and then reused; both sending methods are
     * synchronized so only one thread is ever started.
     */
    protected HandlerThread eventHandlerThread;
    protected Handler eventHandler;

    protected ConcurrentHashMap<String, List<WeakReference<IUIEventReceiver>>> receiversNameMap = new ConcurrentHashMap<String, List<WeakReference<IUIEventReceiver>>>();    //event -> receivers
    protected List<WeakReference<IUIEventReceiver>> receiversAll = Collections.synchronizedList(new ArrayList<WeakReference<IUIEventReceiver>>());   //接收所有事件


    private UIEventManager(){

    }
    public static UIEventManager sharedInstance() {
        return _this;
    }

    /**
     * With a task, the reply goes only to its IUIEventCallback; a task built with an
     * ISendEventCallback has none, so the call does nothing and no broadcast happens either.
     */
    public static void tryEventCallbackOrAsyn(ProcessEventTask processEventTask, String name, Object value)
    {
        if(processEventTask  != null )
            processEventTask.eventCallback(name, value);
        else
            sharedInstance().sendEventAsyn(name, value);
    }

    /**
     * Every live receiver is called even after one has handled the set, because onSet runs before
     * the OR. A null result counts as false, so the outcome is true only if some receiver returned
     * TRUE.
     */
    public Boolean set(String name, Object value)
    {
        Boolean handled =  false;

        List<WeakReference<IUIEventReceiver>> receivers =  receiversNameMap.get(name);

        if(receiversAll != null) {
            // Iterating a copy lets receivers register or unregister from inside a callback
            // without changing the list being walked.
            List<WeakReference<IUIEventReceiver>> receiversDup =  new ArrayList<WeakReference<IUIEventReceiver>>(receiversAll);
            for(Iterator<WeakReference<IUIEventReceiver>> iterator = receiversDup.iterator(); iterator != null && iterator.hasNext();) {
                WeakReference<IUIEventReceiver> reference = iterator.next();
                IUIEventReceiver receiver = reference.get();
                if(null == receiver)
                    continue;

                Boolean handledSingle =  receiver.onSet(this, name, value);
                handled = handled || (handledSingle != null && handledSingle);
            }
        }
        // A receiver registered both for everything and under this name is called twice, because
        // duplicates are only removed within one list.
        if(receivers != null) {
            List<WeakReference<IUIEventReceiver>> receiversDup =  new ArrayList<WeakReference<IUIEventReceiver>>(receivers);
            for (Iterator<WeakReference<IUIEventReceiver>> iterator =  receiversDup.iterator();
                 iterator != null && iterator.hasNext(); ) {
                WeakReference<IUIEventReceiver> reference = iterator.next();
                IUIEventReceiver receiver =  reference.get();
                if (null == receiver)
                    continue;

                Boolean handledSingle =  receiver.onSet(this, name, value);
                handled = handled || (handledSingle != null && handledSingle);
            }
        }
        return handled;
    }

    /**
     * The last non-null answer wins, and named receivers are asked after the catch-all ones. For
     * example, a catch-all returning "a" and a named receiver returning "b" gives "b", and null if
     * nobody answers.
     */
    public Object  get(String name)
    {
        List<WeakReference<IUIEventReceiver>> receivers =  receiversNameMap.get(name);

        Object value = null;
        if(receiversAll != null) {
            List<WeakReference<IUIEventReceiver>> receiversDup =  new ArrayList<WeakReference<IUIEventReceiver>>(receiversAll);
            for(Iterator<WeakReference<IUIEventReceiver>> iterator = receiversDup.iterator(); iterator != null && iterator.hasNext();) {
                WeakReference<IUIEventReceiver> reference = iterator.next();
                IUIEventReceiver receiver = reference.get();
                if(null == receiver)
                    continue;

                Object getValue =  receiver.onGet(this, name);
                if(getValue != null)
                    value = getValue;
            }
        }
        if(receivers != null) {
            List<WeakReference<IUIEventReceiver>> receiversDup =  new ArrayList<WeakReference<IUIEventReceiver>>(receivers);
            for (Iterator<WeakReference<IUIEventReceiver>> iterator =  receiversDup.iterator();
                 iterator != null && iterator.hasNext(); ) {
                WeakReference<IUIEventReceiver> reference = iterator.next();
                IUIEventReceiver receiver =  reference.get();
                if (null == receiver)
                    continue;

                Object getValue =  receiver.onGet(this, name);
                if(getValue != null)
                    value = getValue;
            }
        }
        return value;
    }

    /**
     * Runs the task on the calling thread, so the handled flag is already set when it is read on
     * return.
     */
    public Boolean sendEventSyn(String name, Object param)
    {
        UIEventManager.SendEventCallbackSyn callbackSyn =  new UIEventManager.SendEventCallbackSyn();
        ProcessEventTask task =  new ProcessEventTask(name, param, callbackSyn);
        task.run();
        return callbackSyn.handled;
    }
    public void sendEventAsyn(String name, Object param)
    {
        sendEventAsyn(name, param, null);
    }
    public synchronized void sendEventAsyn(String name, Object param, ISendEventCallback callback) {
        if(eventHandlerThread == null || eventHandler == null ) {
            eventHandlerThread =  new HandlerThread("UIEventManagerHandlerThread");
            eventHandlerThread.start();
            eventHandler =  new Handler(eventHandlerThread.getLooper());
        }
        ProcessEventTask task =  new ProcessEventTask(name, param, callback);
        eventHandler.post(task);
        return;
    }
    /**
     * Receivers of this event get the task itself as their parameter and can answer through it;
     * see processEvent.
     */
    public synchronized void sendEventAsynCallback(String name, Object param, IUIEventCallback callback) {
        if(eventHandlerThread == null || eventHandler == null ) {
            eventHandlerThread =  new HandlerThread("UIEventManagerHandlerThread");
            eventHandlerThread.start();
            eventHandler =  new Handler(eventHandlerThread.getLooper());
        }
        ProcessEventTask task =  new ProcessEventTask(name, param, callback);
        eventHandler.post(task);
        return;
    }

    public void registerEventReceiver(IUIEventReceiver receiver)
    {
        registerEventReceiver(null, receiver);
    }
    /**
     * Removes the receiver from every named list as well as from the catch-all list.
     */
    public synchronized void unregisterEventReceiver(IUIEventReceiver receiver)
    {
        for(Iterator<String> iterator =  this.receiversNameMap.keySet().iterator();iterator != null && iterator.hasNext();) {
            String name = iterator.next();
            List<WeakReference<IUIEventReceiver>> receivers =  this.receiversNameMap.get(name);
            if(receivers == null)
                continue;
            // Walking backwards means a removal cannot shift an index that has not been visited
            // yet.
            for(int i = receivers.size() - 1; i >= 0; i--) {
                IUIEventReceiver receiver1 = receivers.get(i).get();
                if(receiver1 == receiver)
                    receivers.remove(i);
            }
        }

        //所有消息
        if(receiversAll != null) {
            for(int i = this.receiversAll.size() - 1; i >= 0; i--) {
                IUIEventReceiver receiver1 = receiversAll.get(i).get();
                if(receiver1 == receiver)
                    receiversAll.remove(i);
            }
        }
    }

    /**
     * First prunes cleared references from all lists, then adds the receiver. Re-registering
     * removes the earlier entry first, so a receiver appears at most once per list and moves to
     * the end of that list's dispatch order.
     */
    public synchronized void registerEventReceiver(String [] names, IUIEventReceiver receiver)
    {
        //删除已回收的引用
        for(Iterator<String> iterator =  this.receiversNameMap.keySet().iterator();iterator != null && iterator.hasNext();) {
            String name = iterator.next();
            List<WeakReference<IUIEventReceiver>> receivers =  this.receiversNameMap.get(name);
            for(int i = receivers.size() - 1; i >= 0; i--) {
                WeakReference<IUIEventReceiver> reference = receivers.get(i);
                if(reference.get() == null)
                    receivers.remove(reference);
            }
        }

        //所有消息
        for(int i = this.receiversAll.size() - 1; i >= 0; i--) {
            WeakReference<IUIEventReceiver> reference = receiversAll.get(i);
            if(reference.get() == null)
                receiversAll.remove(reference);
        }

        if(names == null ) {
            //所有消息都接收
            if(this.receiversAll == null)
                this.receiversAll = Collections.synchronizedList(new ArrayList<WeakReference<IUIEventReceiver>>());
            //先移除已注册的同一接收者，避免重复接收
            for(int i = this.receiversAll.size() - 1; i >= 0; i--) {
                if(this.receiversAll.get(i).get() == receiver)
                    this.receiversAll.remove(i);
            }
            this.receiversAll.add(new WeakReference<IUIEventReceiver>(receiver));
        }
        else {
            for (String name:names) {
                // Names whose first character is "#" are skipped and get no list.
                if(name.indexOf("#") == 0) {
                    continue;
                }
                List<WeakReference<IUIEventReceiver>> receiversTmp =  this.receiversNameMap.get(name);
                if(receiversTmp == null) {
                    receiversTmp =  Collections.synchronizedList(new ArrayList<WeakReference<IUIEventReceiver>>());
                    this.receiversNameMap.put(name, receiversTmp);
                }
                //先移除已注册的同一接收者，避免重复接收
                for(int i = receiversTmp.size() - 1; i >= 0; i--) {
                    if(receiversTmp.get(i).get() == receiver)
                        receiversTmp.remove(i);
                }
                receiversTmp.add(new WeakReference<IUIEventReceiver>(receiver));
            }
        }
    }

    /**
     * Unlike the one-argument overload, this touches only the catch-all list when names is null,
     * or only the listed names.
     */
    public synchronized void unregisterEventReceiver(String [] names, IUIEventReceiver receiver)
    {
        if(names == null) {
            //所有消息
            if(receiversAll != null) {
                for(int i = this.receiversAll.size() - 1; i >= 0; i--) {
                    IUIEventReceiver receiver1 = receiversAll.get(i).get();
                    if(receiver1 == receiver)
                        receiversAll.remove(i);
                }
            }
        }
        else {
            for (String name:names) {
                List<WeakReference<IUIEventReceiver>> receivers =  this.receiversNameMap.get(name);
                if(receivers == null)
                    continue;

                for(int i = receivers.size() - 1; i >= 0; i--) {
                    IUIEventReceiver receiver1 = receivers.get(i).get();
                    if(receiver1 == receiver)
                        receivers.remove(i);
                }
            }
        }
    }


    /**
     * Built with either a completion callback or a reply callback depending on the constructor;
     * the other field stays null.
     */
    protected class ProcessEventTask implements Runnable {
        protected String event;
        protected Object param;
        protected ISendEventCallback callback;
        protected IUIEventCallback  eventCallback;

        public Object getParam()
        {
            return param;
        }
        public void eventCallback(String event, Object param)
        {
            if(this.eventCallback != null)
                this.eventCallback.onEvent(null, event, param);
        }

        ProcessEventTask(String event, Object param, ISendEventCallback callback)
        {
            this.event = event;
            this.param = param;
            this.callback = callback;
        }
        ProcessEventTask(String event, Object param, IUIEventCallback  callback)
        {
            this.event = event;
            this.param = param;
            this.eventCallback = callback;
        }

        protected void processEvent(){

            Boolean handled =  false;

            // The named list is looked up when the task runs, not when it is posted, so receivers
            // registered in between are included.
            List<WeakReference<IUIEventReceiver>> receivers =  receiversNameMap.get(event);

            Object processParam = this.param;
            // When a reply callback exists, receivers get this task instead of the raw param; they
            // read the original with getParam and answer with eventCallback or
            // tryEventCallbackOrAsyn.
            if(this.eventCallback !=  null)
                processParam = this;
            if(receiversAll != null) {
                List<WeakReference<IUIEventReceiver>> receiversDup =  new ArrayList<WeakReference<IUIEventReceiver>>(receiversAll);
                for(Iterator<WeakReference<IUIEventReceiver>> iterator = receiversDup.iterator(); iterator != null && iterator.hasNext();) {
                    WeakReference<IUIEventReceiver> reference = iterator.next();
                    IUIEventReceiver receiver = reference.get();
                    if(null == receiver)
                        continue;

                    Boolean handledSingle =  receiver.onEvent(UIEventManager.this, event, processParam);
                    handled = handled || (handledSingle != null && handledSingle);
                }
            }
            if(receivers != null) {
                List<WeakReference<IUIEventReceiver>> receiversDup =  new ArrayList<WeakReference<IUIEventReceiver>>(receivers);
                for (Iterator<WeakReference<IUIEventReceiver>> iterator =  receiversDup.iterator();
                     iterator != null && iterator.hasNext(); ) {
                    WeakReference<IUIEventReceiver> reference = iterator.next();
                    IUIEventReceiver receiver =  reference.get();
                    if (null == receiver)
                        continue;

                    Boolean handledSingle =  receiver.onEvent(UIEventManager.this, event, processParam);
                    handled = handled || (handledSingle != null && handledSingle);
                }
            }
            // The completion runs on whichever thread ran the task, which is the handler thread
            // for asynchronous sends.
            if(callback != null)
                callback.complete(handled);
        }

        public void run() {
            processEvent();
        }
    }

    public static interface IUIEventCallback
    {
        Boolean onEvent(UIEventManager manager, String name, Object param);
    }

    public static interface IUIEventReceiver extends IUIEventCallback
    {
        Object onGet(UIEventManager manager, String getter);
        Boolean onSet(UIEventManager manager, String setter, Object value);
    }

    public static interface ISendEventCallback
    {
        void complete(Boolean handled);
    }

    public static class SendEventCallbackSyn implements  ISendEventCallback
    {
        public Boolean handled;
        public void complete(Boolean handled)
        {
            this.handled =  handled;
        }
    }

    /**
     * Holds strong references to pending requests; since the bus keeps receivers only weakly, an
     * EventRequest would otherwise be collectable before its reply arrives.
     */
    static List<EventRequest> cacheEventRequest = Collections.synchronizedList(new ArrayList<EventRequest>());

    public static class EventRequest implements  IUIEventReceiver
    {
        String requestEvent;
        Object requestParam;
        String receiveEvent;
        IUIEventCallback callback;

        @Override
        public Boolean onEvent(UIEventManager manager, String name, Object param) {
            // Matches case-insensitively, although dispatch to this named receiver already used an
            // exact map key.
            if(name.equalsIgnoreCase(receiveEvent))
            {

                if(callback != null)
                    callback.onEvent(manager, name, param);
                // One-shot: after the first reply it unregisters and drops its strong reference,
                // so later replies are not seen. The callback runs on the dispatching thread.
                UIEventManager.sharedInstance().unregisterEventReceiver(this);
                cacheEventRequest.remove(this);
                return true;
            }
            return null;
        }

        @Override
        public Object onGet(UIEventManager manager, String getter) {
            return null;
        }

        @Override
        public Boolean onSet(UIEventManager manager, String setter, Object value) {
            return null;
        }
        public EventRequest(String requestEvent, Object requestParam, String receiveEvent, IUIEventCallback callback )
        {
            this.requestEvent = requestEvent;
            this.requestParam = requestParam;
            this.receiveEvent = receiveEvent;
            this.callback =  callback;

            // Registering before sending the request means the listener already exists when a
            // reply is posted, even if the request is handled straight away.
            cacheEventRequest.add(this);
            UIEventManager.sharedInstance().registerEventReceiver(new String[]{receiveEvent}, this);
            UIEventManager.sharedInstance().sendEventAsyn(requestEvent, requestParam);
        }
    }

}
