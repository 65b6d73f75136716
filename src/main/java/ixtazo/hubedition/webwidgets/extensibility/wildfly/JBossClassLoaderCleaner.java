/*
 * Releases references that keep a class loader alive, adding container-specific steps to the
 * inherited ClassLoaderCleaner pass. After the base clean runs, it resets the context loaders of
 * registered JVM shutdown-hook threads and prunes static caches in the EL bean resolver and in
 * Apache POI/XMLBeans. It then visits every other live thread to clear thread-local values, filter
 * inherited protection domains and cut Undertow request data reachable from XNIO worker selectors.
 * All reflective access goes through the inherited fieldUtils and the
 * isTheClassLoaderToCleanOrAChild test, and each step catches its own failures so one broken path
 * does not stop the rest.
 */
package ixtazo.hubedition.webwidgets.extensibility.wildfly;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.SelectionKey;
import java.security.AccessControlContext;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import ixtazo.hubedition.extensibility.data.transactionservice.TransactionException;
import ixtazo.hubedition.http.HttpContext;
import ixtazo.hubedition.http.OSRequest;
import ixtazo.hubedition.runtimeplatform.log.LoggerAsynchronous;
import ixtazo.hubedition.util.classloaders.ClassLoaderCleaner;
import ixtazo.internal.db.DatabaseAccess;

import sun.nio.ch.SelectionKeyImpl;

public class JBossClassLoaderCleaner extends ClassLoaderCleaner<ClassLoader> {
	private static final String debugPropertyKey = "ixtazo.hubedition.JBossClassLoaderCleanerDebug";
	/**
	 * Read once at class initialisation; Boolean.valueOf yields true only for the text "true" in
	 * any letter case, so a missing or misspelt property leaves debugging off. The field is not
	 * final, so code that can reach it may switch output on later.
	 */
	protected static boolean isDebug = Boolean.valueOf(System.getProperty(debugPropertyKey, "false"));

	/**
	 * Running total in milliseconds of the time spent in the indirect cleaner, summed over every
	 * thread and protection domain; nothing resets it, so repeated clean calls on one instance
	 * keep adding to it.
	 */
	private long indirectCleanerTime = 0;

	/**
	 * Hands the base constructor the loader that loaded this class and null; how the base class
	 * uses them is set by ClassLoaderCleaner.
	 */
	public JBossClassLoaderCleaner() {
		super(JBossClassLoaderCleaner.class.getClassLoader(), null);
	}

	/**
	 * With debugging off, any failure routed here leaves no trace at all, so the many catch blocks
	 * below are silent in normal runs.
	 */
	protected void logThrowable(Throwable t, String message)
	{
		if (isDebug)
		{
			System.err.println(String.format("Generic Error %s (%s): %s", message, t.getClass().getName(), t.getMessage()));
			t.printStackTrace(System.err);
		}
	}

	protected void logDebug(String message) {
		if (isDebug) {
			System.out.println(message);
		}
	}

	@Override
	protected void clean(Thread[] allVMThreads, Collection<Thread> threadsToKill) {
		logDebug("[JBossClassLoaderCleaner] Start cleaning for " + super.getClassLoaderToClean());

		// The inherited pass runs first, so the thread arrays are walked only after the base
		// cleaning has had its turn.
		super.clean(allVMThreads, threadsToKill);

		// The listing loops sit behind the flag so that no string building over every VM thread
		// happens in normal runs.
		if (isDebug)
		{
			logDebug("[JBossClassLoaderCleaner] Listing allVMThreads");
			for (Thread t : allVMThreads)
			{
		    	logDebug("[AllVMThreads] Thread: " + t);
			}

			logDebug("[JBossClassLoaderCleaner] Listing threadsToKill");
			for (Thread t : threadsToKill)
			{
		    	logDebug("[ThreadsToKill] Thread: " + t);
			}
		}

		// Shutdown hooks are handled apart from the thread loop because registered hooks are
		// threads that have not been started and so are not among the live threads.
		clearShutdownHooksThreads();

		// clear hidden caches.
		cleanBeanResolver();
		cleanApachePOI();

		// Each surviving thread goes through three independent steps; each step catches its own
		// errors, so a failure in one does not skip the others for the same thread.
		for (Thread t : allVMThreads) {
			// Null slots are skipped, and so is the running thread, so the cleaner does not clear
			// the thread locals or access context it is itself using.
			if(t == null || t == Thread.currentThread()) {
				continue;
			}

			clearThreadLocals(t);
			clearInheritedAccessControlContext(t);
			cleanDeploymentInfoXnioWorkerThread(t);
		}
		// Reports the running total of indirect cleaner time built up in
		// clearInheritedAccessControlContext.
		logDebug("[InheritedAccessControl] ExtraTime Cleaning: " + classLoaderToClean.toString() + " Time : " + indirectCleanerTime);
	}

	@Override
	protected void cleanThread(Thread t) throws Exception {
		String threadClassName = t.getClass().getName();
		// Matched by exact class name so no compile-time dependency on the remoting library is
		// needed; a subclass of ServerThread does not match.
		if (threadClassName.equals("org.jboss.remoting.transport.socket.ServerThread")) {
			// Remoting server threads are shut down explicitly before the default cleaning.
			logDebug("[T_Killer_ServerThread]" + t);
			// If the method is missing or throws, the exception leaves this method and the
			// inherited cleanThread below is not reached for this thread.
			Method m = t.getClass().getDeclaredMethod("shutdownImmediately");
	        m.setAccessible(true);
        	m.invoke(t);
		}

		super.cleanThread(t);
	}

	private void clearInheritedAccessControlContext(Thread t) {
		try
		{
			logDebug("[InheritedAccessControl] Thread: " + t + "(" + t.hashCode() + ")");

			// Private field of Thread; on a runtime without it the lookup throws and the outer
			// catch logs and returns.
			Field inheritedAccessControlContextField = Thread.class.getDeclaredField("inheritedAccessControlContext");

			AccessControlContext inheritedAccessControlContext = fieldUtils.getFieldValue(inheritedAccessControlContextField, t, AccessControlContext.class);

			if (inheritedAccessControlContext == null) {
				return;
			}

			ProtectionDomain[] protectionDomains = fieldUtils.getInstanceFieldValue(inheritedAccessControlContext,
					"context", ProtectionDomain[].class);

			// An empty or absent domain array has nothing to filter, so the thread's context is
			// left as is.
			if (protectionDomains == null || protectionDomains.length == 0) {

				return;
			}

			List<ProtectionDomain> newProtectionDomains = new ArrayList<ProtectionDomain>(protectionDomains.length);

			for (int j = 0; j < protectionDomains.length; j++) {
				ClassLoader cl = protectionDomains[j].getClassLoader();

				// A domain is dropped when its loader is the one being cleaned or a child of it;
				// domains with no loader are always kept by this test.
				boolean keep = cl == null || !isTheClassLoaderToCleanOrAChild(cl);

				long startTime = System.currentTimeMillis();
				// Indirect Cleaner
				try
				{
					// The indirect check runs only for a domain that is still kept, on a thread
					// whose group name contains "HornetQ", and whose loader's text form contains
					// "deployment".
					if ((cl != null) && keep && t.getThreadGroup().getName().contains("HornetQ") && cl.toString().contains("deployment")) {
						Field classesField = ClassLoader.class.getDeclaredField("classes");
						classesField.setAccessible(true);
	
						// Reads the private list of classes that the loader has defined.
						Object loadedClasses = classesField.get(cl);
						Vector<Class<?>> v = null;
						// Only a Vector is handled; any other value leaves v null, the loop below
						// then throws, and the catch logs it with keep unchanged.
						if (loadedClasses instanceof Vector<?>)
						{
							v = (Vector<Class<?>>) loadedClasses;
						}
				
						for (Object o : v) {
				
				
							if (o instanceof Class<?> ) {
								Class<?> cls = ((Class<?>) o);
					
								// x.y.Application5.listener.BaseApplicationListener.contextDestroyed
								if (cls.getName().contains("BaseApplicationListener")) { 
					
									// The field is static, so the argument given to get is
									// ignored; a true value drops the domain even though its
									// loader is outside the cleaned set.
									Field contextDestroyed = cls.getDeclaredField("contextDestroyed");
									contextDestroyed.setAccessible(true);
										// The cast unboxes the value; a field of another type
										// throws and is absorbed by the catch below.
										if ((boolean) contextDestroyed.get(cls)) {
											keep = false;
											logDebug("[InheritedAccessControl][Indirectly Removed] ClassLoader: " + cl);
										}
								}
							}
						}
		
					}
				}
				catch (Throwable e) 
				{
					logDebug("[InheritedAccessControl][Error In Indirect Cleaner] " + e.getMessage());
				}
				long endTime = System.currentTimeMillis();
				// The elapsed time is added for every domain, including those that fail the cheap
				// checks and skip the indirect work.
				indirectCleanerTime = indirectCleanerTime + (endTime - startTime);
				if (keep) {
					newProtectionDomains.add(protectionDomains[j]);
				}
			}

			// The thread's context is replaced only when at least one domain was dropped; for
			// example three domains with one from the cleaned loader yield a new context holding
			// the other two, in their original order.
			if (protectionDomains.length != newProtectionDomains.size())
			{
				fieldUtils.setField(inheritedAccessControlContextField, t, new AccessControlContext(newProtectionDomains.toArray(new ProtectionDomain[0])));
			}
		} catch (Throwable t2) {
			logThrowable(t2, "cleaning inheritedAccessControlContext of " + t.getName());
		}
	}

	private void clearShutdownHooksThreads() {
		try {
			ClassLoader systemCL = ClassLoader.getSystemClassLoader();
			// The hooks class is looked up through the system loader without initialising it, and
			// its static "hooks" map is read.
			IdentityHashMap<Thread, Thread> threads = fieldUtils.getStaticFieldValue(Class.forName("java.lang.ApplicationShutdownHooks", false, systemCL), "hooks", IdentityHashMap.class);
			if (threads != null)
			{
				for (Entry<Thread, Thread> threadEntry : threads.entrySet())
				{
					// Both key and value of each entry are passed on; when they are the same
					// thread it is processed twice.
					cleanThreadContextClassLoader(threadEntry.getKey());
					cleanThreadContextClassLoader(threadEntry.getValue());
				}
			}
		} catch (Exception e) {
			logThrowable(e, "cleaning shutdown hooks threads.");
		}
	}

	private void clearThreadLocals(Thread thread) {

		logDebug("[TL_Thread] " + thread + "(" + thread.hashCode() + ")");

		try {
			// Both the plain and the inheritable thread-local maps are read from fields declared
			// on Thread itself and cleared by the same routine.
			Object threadLocalMap = fieldUtils.getInstanceFieldValueFromClass(thread, "threadLocals", Thread.class);
			
			if (threadLocalMap != null) {
				clearThreadLocals(thread, threadLocalMap);
			}

			Object inheritedThreadLocalMap = fieldUtils.getInstanceFieldValueFromClass(thread, "inheritableThreadLocals", Thread.class);

			if (inheritedThreadLocalMap != null) {
				clearThreadLocals(thread, inheritedThreadLocalMap);
			}

		} catch (Exception e) {
			logThrowable(e, "cleaning thread locals.");
		}
	}

	private void clearThreadLocals(Thread thread, Object threadLocalMap) throws Exception {
		// The map's backing array holds one entry object per slot, each carrying the thread-local
		// value in a field named "value".
		Object[] table = fieldUtils.getInstanceFieldValue(threadLocalMap, "table", Object[].class);

		if (table == null)
			return;

		for (int i = 0; i < table.length; i++) {
			Object o = table[i];
			if (o == null) {
				continue;
			}

			// The "value" field is looked up on each entry's own runtime class, so an entry class
			// that does not declare it throws and ends the scan of this map.
			Field valueField = o.getClass().getDeclaredField("value");
			Object value = fieldUtils.getFieldValue(valueField, o, Object.class);
			if(value == null) {
				continue;
			}

			final String valueClassName = value.getClass().getName();

			logDebug("[TL_ClassName] " + valueClassName);

			// The slot is nulled before any disposal; the value stays reachable through the local
			// variable, so the dispose calls below still work on it.
			if (clearThreadLocal(value, valueField, o, "[TL_REMOVE]"))
			{
				// These checks are independent, so an object that is several of these types gets
				// each matching clean-up, in this order.
				if (value instanceof OSRequest)
				{
					disposeSessionFromOSRequestThreadLocal((OSRequest)value);
				}
				if (value instanceof HttpContext)
				{
					releaseDBConnectionsFromHttpContextThreadLocal((HttpContext)value);
				}
				if (value instanceof LoggerAsynchronous)
				{
					((LoggerAsynchronous) value).dispose();
				}
			} else
			{
				// Remove the Hashtable entries whose values were loaded by the class loader being cleaned
				if (value instanceof Hashtable)
				{
					logDebug("[HASHTABLE_CLEAN] " + value + " Class: " + value.getClass().getName());
					Hashtable<Object,Object> hashTable = (Hashtable) value;
					// Keys to remove are collected first and removed afterwards, because removing
					// from a Hashtable while iterating its entry set fails fast with
					// ConcurrentModificationException.
					List<Entry<Object,Object>> toRemove = new ArrayList<Entry<Object,Object>>();
					for (Entry<Object,Object> entry : hashTable.entrySet()) 
					{
						logDebug("[HASHTABLE_CLEAN] ENTRY - Key: " + entry.getKey());
						Object entryValue = entry.getValue();
						if (isDebug && (entryValue != null))
						{
							logDebug("[HASHTABLE_CLEAN] ENTRY - Value: " + entryValue);
						}
						// Only the value's loader is tested; an entry whose key comes from the
						// cleaned loader but whose value does not is kept.
						if ((entryValue != null) && isTheClassLoaderToCleanOrAChild(entryValue.getClass().getClassLoader())) 
						{
							logDebug("[HASHTABLE_CLEAN] ValueCL: " + entryValue.getClass().getClassLoader() + " Class: " + entryValue.getClass());
							toRemove.add(entry);
						}
					}
					for (Entry<Object,Object> entryToRemove : toRemove) 
					{
						hashTable.remove(entryToRemove.getKey());
					}
				} else
				{
					// A thread local of "com.sun.faces.lifecycle.LifecycleImpl" may keep phase listeners from the app ClassLoader; remove them.
					if ("com.sun.faces.lifecycle.LifecycleImpl".equals(valueClassName))
					{
						logDebug("[TL_PhaseListener] " + value.getClass().getName());

						cleanPhaseListenerThreadLocal(value);
					} 
					else if ("com.sun.faces.application.ViewHandlerImpl$WriteBehindStateWriter".equals(valueClassName))
					{
						logDebug("[CLEANING_VIEW_HANDLER] " + value + " Class: " + value.getClass().getName());

						// When the writer qualified, the whole thread-local slot is nulled as
						// well, whether or not release was found.
						if (cleanViewHandlerThreadLocal(value)) {
							logDebug("[CLEANING_VIEW_HANDLER_Internal] " + valueClassName);
							fieldUtils.setField(valueField, o, null);
						}

					}
				}
			}

		}
	}

	/**
	 * Returns true only after the slot has been nulled, which tells the caller to run the
	 * type-specific disposal; otherwise the slot is untouched.
	 */
	private boolean clearThreadLocal(Object value, Field valueField, Object o, String loggingMessage) throws Exception {
		if (isTheClassLoaderToCleanOrAChild(value.getClass().getClassLoader())) {
			logDebug(loggingMessage + " " + value.getClass().getName());
			fieldUtils.setField(valueField, o, null);
			return true;
		}
		return false;
	}
	
	
	// Cannot directly cast Object to PhaseListener, since it is loaded in a child classLoader, instead we load it through the lifecycle's classLoader.
	private void cleanPhaseListenerThreadLocal(Object lifeCycle) {
		try {
			// The lifecycle's listener list is read, then its internal "array" field, so the
			// listeners are reached without calling any list method.
			Object listenerList = fieldUtils.getInstanceFieldValue(lifeCycle, "listeners");
			if (listenerList != null)
			{
				Object[] listeners = fieldUtils.getInstanceFieldValue(listenerList, "array", Object[].class);
				if (listeners != null)
				{
					for(int i = 0; i < listeners.length; i++) 
					{
						Object phaseListener = listeners[i];
						// Only listeners whose class name starts with "ixtazo" are considered, and
						// among those only ones from the cleaned loader or a child.
						if (phaseListener != null && phaseListener.getClass().getName().startsWith("ixtazo"))
						{
							if (isTheClassLoaderToCleanOrAChild(phaseListener.getClass().getClassLoader()))
							{
								// Resolving PhaseListener through the lifecycle's loader makes the
								// parameter type match the one removePhaseListener was declared
								// with, so the method lookup succeeds.
								Class<?> phaseListenerClass = Class.forName("javax.faces.event.PhaseListener" ,false, lifeCycle.getClass().getClassLoader());
								if (phaseListenerClass != null)
								{
									logDebug("[TL_PhaseListener_Internal] " + phaseListenerClass.getName());
									Method m = lifeCycle.getClass().getDeclaredMethod("removePhaseListener", phaseListenerClass);
							        m.setAccessible(true);
		
									m.invoke(lifeCycle, phaseListener);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			logThrowable(e, "cleaning phase listener thread local.");
		}
	}


	private boolean cleanViewHandlerThreadLocal(Object value) {
		// The "out" writer is examined only when "orig" did not qualify, so release is invoked at
		// most once per call.
		boolean out = cleanViewHandlerWriterThreadLocal(value, "orig");
		out = out || cleanViewHandlerWriterThreadLocal(value, "out");
		return out;
	}

	/**
	 * Returns true once the writer qualifies, even when the handler has no release method; the
	 * caller then nulls the thread-local slot regardless.
	 */
	private boolean cleanViewHandlerWriterThreadLocal(Object handler, String writerFieldName) {
		boolean out = false;
		try {
			Object writer = fieldUtils.getInstanceFieldValue(handler, writerFieldName);

			if (writer != null && writer.getClass().getName().startsWith("ixtazo"))
			{
				if (isTheClassLoaderToCleanOrAChild(writer.getClass().getClassLoader()))
				{
					out = true;
					try
					{
						// Looked up on the handler's own class only; an inherited release method
						// is not found and ends in the NoSuchMethodException branch.
						Method m = handler.getClass().getDeclaredMethod("release");
						m.setAccessible(true);
						m.invoke(handler);
					} catch (NoSuchMethodException e)
					{
						if (isDebug)
						{
							logDebug("[VIEW_HANDLER_NO_METHOD] ClassName: " + handler.getClass().getName()); 
							logDebug("[VIEW_HANDLER_NO_METHOD] ClassCanonicalName: " + handler.getClass().getCanonicalName()); 
							for (Method m : handler.getClass().getDeclaredMethods())
							{
								logDebug("[VIEW_HANDLER_NO_METHOD] Method: " + m.getName()); 
							}
						}
						// just passthrough, if no method, we do nothing.  
					}
				}
			}
		}
		catch (Exception e) {
			logThrowable(e, "cleaning view handler writer thread local.");
		}

		return out;
	}

	private void releaseDBConnectionsFromHttpContextThreadLocal(HttpContext instance)
	{
		// The request held by the context is disposed first, then the database resources tied to
		// it are freed.
		HttpServletRequest req = instance.getRequest();
		disposeSessionFromOSRequestThreadLocal(req);

		try 
		{
			// The attribute name is taken from a private static field, so the lookup follows
			// whatever name DatabaseAccess uses.
			Field singletonContextField = DatabaseAccess.class.getDeclaredField("SINGLETON_CONTEXT");
			singletonContextField.setAccessible(true);
			String singletonContextName = (String)singletonContextField.get(null);
			// If the request carries no such attribute, the value is null and the call below
			// throws into the generic catch.
			DatabaseAccess singletonContext = (DatabaseAccess)req.getAttribute(singletonContextName);
			logDebug("[TL_HttpContext_Internal] DatabaseAccess " + singletonContext);

			singletonContext.innerFreeupResources(false);
			logDebug("[TL_HttpContext_Internal] Database resources freed");
		}
		catch (TransactionException e) 
		{
			logThrowable(e, "[TL_HttpContext_Internal] Freeing resources from HttpContext thread local.");
		}
		catch (Exception e) 
		{
			logThrowable(e, "[TL_HttpContext_Internal] Cleaning HttpContext thread local.");
		}
	}

	private void disposeSessionFromOSRequestThreadLocal(HttpServletRequest req) {
		try
		{
			// A null request or one of another type passes through without any action.
			if (req instanceof OSRequest)
			{
				((OSRequest) req).dispose();
			}
		} catch (Exception e) 
		{
			logThrowable(e, "[TL_OSRequest_Internal] Disposing Session from request thread local.");
		}
	}

	protected ClassLoader getClassLoaderToUseForCleanning() {
		// May return null when the cleaned loader has no parent; callers of this method must allow
		// for that.
		return getClassLoaderToClean().getParent();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void cleanBeanResolver()
	{
		try 
		{
			// Loaded through this class's loader; when EL is not present the lookup throws and the
			// catch ends this step.
			Class<?> beanElResolverClass = Class.forName("javax.el.BeanELResolver");
			Map<Class, ?> properties =  fieldUtils.getStaticFieldValue(beanElResolverClass, "properties", Map.class);
            
            if (properties == null)
            {
                return;
            }
            // The static "properties" cache wraps a ConcurrentHashMap whose keys are bean classes;
            // that inner map is pruned directly.
            ConcurrentHashMap mapInProperties = fieldUtils.getInstanceFieldValue(properties, "map", ConcurrentHashMap.class);
            
            List<Object> toBeRemoved = new ArrayList<Object>();
            for (Object entry : mapInProperties.keySet())
            {
                // Only Class keys are examined, and a key is removed when its loader is the
                // cleaned one or a child, which drops the cached bean data for that class.
                if (entry instanceof Class) 
                {
                	Class entryClass = (Class) entry;
					if (isTheClassLoaderToCleanOrAChild(entryClass.getClassLoader()))
					{
						if (isDebug)
						{
							logDebug("[BEAN_RESOLVER] Class: " + entryClass);
							logDebug("[BEAN_RESOLVER] " + "[ClassLoader: " + entryClass.getClassLoader());
						}
						toBeRemoved.add(entry);
					}
                }
            }

            // Removal runs after the scan so the key set is not changed while it is being
            // iterated.
            for (Object element: toBeRemoved)
            {
                mapInProperties.remove(element);
            }
		} catch (Exception e) 
		{
			logThrowable(e, "");
		}
	}

	private void cleanApachePOI()
	{
		try 
		{
			logDebug("[APACHE_POI]");

			// When POI is not present this throws and neither field is processed.
			Class<?> poiXmlPropertiesClass = Class.forName("org.apache.poi.POIXMLProperties");

			cleanApachePOIFromObject(poiXmlPropertiesClass, "NEW_EXT_INSTANCE");
			// not sure this will ever be invoked, so I am adding it for completion/safety
			cleanApachePOIFromObject(poiXmlPropertiesClass, "NEW_CUST_INSTANCE");
		} catch (Exception e)
		{
			logThrowable(e, "");
		}
	}

	private void cleanApachePOIFromObject(Class<?> poiXmlPropertiesClass, String fieldName) 
	{
		try // we need a new try / catch block so that we can proceed with the next extended class.
		{
			Object instance = fieldUtils.getStaticFieldValue(poiXmlPropertiesClass, fieldName);
			logDebug("[APACHE_POI] Instance: " + instance);

			// Add this to remove the memory leak: WindowsPropertiesImpl
			// poiXmlPropertiesClass.OPCPropertiesImpl:
			// NEW_EXT_INSTANCE->POIXMLProperties.OPCPropertiesImpl
			// poiXmlPropertiesClass.WindowsPropertiesImpl: NEW_EXT_INSTANCE->POIXMLProperties.WindowsPropertiesImpl
			if (instance != null) {
				// The walk goes instance, then _textsource (declared on XmlObjectBase), then
				// _locale (declared on Xobj), then _schemaTypeLoader, then _classLoader; each link
				// must be non-null to go on.
				Class<?> xmlObjectBaseClass = Class.forName("org.apache.xmlbeans.impl.values.XmlObjectBase");

				Object textSource = fieldUtils.getInstanceFieldValueFromClass(instance, "_textsource", xmlObjectBaseClass);
				logDebug("[APACHE_POI] textsource: " + textSource);

				if (textSource != null) {
					Class<?> xobjClass = Class.forName("org.apache.xmlbeans.impl.store.Xobj");

					Object locale = fieldUtils.getInstanceFieldValueFromClass(textSource, "_locale", xobjClass);
					logDebug("[APACHE_POI] locale: " + locale);

					if (locale != null) {
						Object schemaTypeLoader = fieldUtils.getInstanceFieldValue(locale, "_schemaTypeLoader");
						logDebug("[APACHE_POI] schemaTypeLoader: " + schemaTypeLoader);

						if (schemaTypeLoader != null) {
							ClassLoader classLoader = fieldUtils.getInstanceFieldValue(schemaTypeLoader,
									"_classLoader", ClassLoader.class);

							logDebug("[APACHE_POI] classLoader: " + classLoader);

							// Only the last link is changed, and only when that loader is the
							// cleaned one or a child; the static instance itself stays in place.
							if (classLoader != null && isTheClassLoaderToCleanOrAChild(classLoader)) {
								logDebug("[APACHE_POI] Setting _classLoader from SchemaTypeLoaderImpl Object to null");
								Class<?> schemaTypeLoaderImplClass = Class.forName("org.apache.xmlbeans.impl.schema.SchemaTypeLoaderImpl");
								// The field is taken from SchemaTypeLoaderImpl itself, so a schema
								// loader object of another class makes setField fail into the
								// catch.
								fieldUtils.setField(schemaTypeLoaderImplClass.getDeclaredField("_classLoader"), schemaTypeLoader,
										null);
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			logThrowable(e, "");
		}
	}

	/**
	 * Walks from clazz up its superclass chain until a class declares fieldName, then reads it
	 * from parentObject and returns it only when its runtime class name equals expectedClassName
	 * exactly, so subclasses and proxies yield null.
	 */
	private Object getField(Class<?> clazz, String fieldName, Object parentObject, String expectedClassName) throws Exception 
	{
		Class<?> searchType = clazz;
		Field field = null;
		while (field == null && searchType != null) 
		{
			try 
			{
				field = searchType.getDeclaredField(fieldName);
			}
			catch (java.lang.NoSuchFieldException e) 
			{
				searchType = searchType.getSuperclass();
			}
		}
		// If no class in the chain declares the field, field is still null here, so the call
		// throws and the exception reaches the caller's catch.
		field.setAccessible(true);
		Object fieldObj = field.get(parentObject);
		if (fieldObj != null && fieldObj.getClass().getName().equals(expectedClassName))
		{
			return fieldObj;
		}
		return null;
	}
	
	/**
	 * A thread whose name starts with "default task" is reported as not to be stopped; any other
	 * name is left to the stopping logic.
	 */
	protected boolean avoidStopThread(Thread t)
	{
		// Threads of the "default task" worker pool are never stopped.
		if (t.getName().startsWith("default task"))
		{
			return true;
		}
		return false;
	}
	protected boolean avoidStopExecutor(ThreadPoolExecutor executor)
	{
		// Matched by exact class name, so only that executor class is exempt from stopping.
		if (executor.getClass().getName().equals("org.xnio.XnioWorker$TaskPool"))
		{
			return true;
		}
		return false;
	}

	// Attachement - Class io.undertow.servlet.handlers.ServletRequestContext
	// Class.deployment - io.undertow.servlet.core.DeploymentImpl
	// Class.deploymentInfo - io.undertow.servlet.api.DeploymentInfo
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void ProcessServerExchange(Object serverExchange) 
	{
		try 
		{
			// Two separate routes into the exchange are cleared: its attachment map and the
			// notification receivers of its security context.
			Class<?> serverExchangeClass = serverExchange.getClass();
			// Attachements
			Object attachmentsObject = getField(serverExchangeClass, "attachments", serverExchange, 
				"java.util.IdentityHashMap");
			if (attachmentsObject != null)
			{
				// Reads the IdentityHashMap's backing array and scans it for ServletRequestContext
				// objects whose deployment class loader is the cleaned one or a child.
				Object tableValue = fieldUtils.getInstanceFieldValue(attachmentsObject, "table", Object[].class);
				if (tableValue != null)
				{
					// Indexes are collected during the scan and applied in the finally block, so
					// matches found before a failure partway through are still nulled.
					ArrayList indexesInAttachments = new ArrayList();
					try
					{
						Object[] table = (Object[]) tableValue;
						for (int i = 0; i < table.length; i++) 
						{
							Object o = table[i];
							if (o != null)
							{
								Class<?> oClass = o.getClass();
								if (oClass.getName().equals("io.undertow.servlet.handlers.ServletRequestContext"))
								{
									Object deployment = getField(oClass, "deployment", o,  
										"io.undertow.servlet.core.DeploymentImpl");
									if (deployment != null)
									{
										Object deploymentInfo = getField(deployment.getClass(), "deploymentInfo", deployment, 
											"io.undertow.servlet.api.DeploymentInfo");
										if (deploymentInfo != null)
										{
											ClassLoader deploymentClassLoader = fieldUtils.getInstanceFieldValue(deploymentInfo, "classLoader", ClassLoader.class); 
											if ((deploymentClassLoader != null) && isTheClassLoaderToCleanOrAChild(deploymentClassLoader)) 
											{
												indexesInAttachments.add(i);
											}
										}
									}
								}
							}
						}
					}
					finally
					{
						Object[] table2 = (Object[]) tableValue;
		
						Iterator it = indexesInAttachments.iterator();
						while (it.hasNext())
						{
							int index = (int) it.next();
							// Only the matched slot itself is set to null; no other slot and no
							// size counter in the map is changed.
							table2[index] = null;
						}
		
						// The same array, already modified in place, is written back to the map's
						// "table" field.
						fieldUtils.setField(IdentityHashMap.class.getDeclaredField("table"), attachmentsObject, table2);
						logDebug("[ProcessServerExchange]  attachments");
					}
				}
			}

			// SecurityContext - io.undertow.security.impl.SecurityContextImpl
			// notificationReceivers - java.util.ArrayList
			// elementData - new Object[] childs type - io.undertow.servlet.handlers.security.CachedAuthenticatedSessionHandler$SecurityNotificationReceiver
			// extends - this$0 - io.undertow.servlet.handlers.security.CachedAuthenticatedSessionHandler
			// servletContext - io.undertow.servlet.spec.ServletContextImpl
			// deployment - io.undertow.servlet.core.DeploymentImpl
			// deploymentInfo - io.undertow.servlet.api.DeploymentInfo
			// classLoader - java.lang.ClassLoader
			
			Object securityContext = getField(serverExchangeClass, "securityContext", serverExchange, 
				"io.undertow.security.impl.SecurityContextImpl");
			if (securityContext != null)
			{
				Object notificationReceivers = fieldUtils.getInstanceFieldValue(securityContext, "notificationReceivers", ArrayList.class); 
				if (notificationReceivers != null)
				{
					// The receivers list's backing array is edited directly, so the list's size
					// still counts the nulled slots.
					Object elementData = fieldUtils.getInstanceFieldValue(notificationReceivers, "elementData", Object[].class); 
					if (elementData != null)
					{
						ArrayList indexesInelementData = new ArrayList();
						try
						{
							Object[] elements = (Object[]) elementData;
							for (int i = 0; i < elements.length; i++) 
							{
								Object e = elements[i];
								if (e != null)
								{
									Class<?> eClass = e.getClass();
									if (eClass.getName().equals("io.undertow.servlet.handlers.security.CachedAuthenticatedSessionHandler$SecurityNotificationReceiver"))
									{
										// "this$0" holds the enclosing instance of an inner class,
										// which leads to the handler and from there to the servlet
										// context and deployment.
										Object this0 = getField(eClass, "this$0", e,  
											"io.undertow.servlet.handlers.security.CachedAuthenticatedSessionHandler");
										if (this0 != null)
										{
											Object servletContext = getField(this0.getClass(), "servletContext", this0, 
												"io.undertow.servlet.spec.ServletContextImpl");
											if (servletContext != null)
											{
												Object deployment = getField(servletContext.getClass(), "deployment", servletContext, 
													"io.undertow.servlet.core.DeploymentImpl");
												if (deployment != null)
												{
													Object deploymentInfo = getField(deployment.getClass(), "deploymentInfo", deployment, 
														"io.undertow.servlet.api.DeploymentInfo");
													if (deploymentInfo != null)
													{
														ClassLoader deploymentClassLoader = fieldUtils.getInstanceFieldValue(deploymentInfo, "classLoader", ClassLoader.class); 
														if ((deploymentClassLoader != null) && isTheClassLoaderToCleanOrAChild(deploymentClassLoader)) 
														{
															indexesInelementData.add(i);
														}
													}
												}
											}
										}
									}
								}
							}
						}
						finally
						{
							Object[] elements2 = (Object[]) elementData;
	
							Iterator it = indexesInelementData.iterator();
							while (it.hasNext())
							{
								int index = (int) it.next();
								elements2[index] = null;
							}
	
							fieldUtils.setField(ArrayList.class.getDeclaredField("elementData"), notificationReceivers, elements2);
							logDebug("[ProcessServerExchange]  securityContext");
						}
					}
				}
			}
		}
		catch (Throwable e) 
		{
			logThrowable(e, "Processing Server Exchange objects " + serverExchange);
		}
	}

	// attachment is org.xnio.nio.NioSocketConduit
	// attachment.connection -- org.xnio.nio.NioSocketStreamConnection
	// -- connection.closeListener - io.undertow.server.AbstractServerConnection$CloseSetter
	// -- closeListener.this$0 - io.undertow.server.protocol.http.HttpServerConnection
	// -- this0.fixedLengthStreamSinkConduit - io.undertow.server.protocol.http.ServerFixedLengthStreamSinkConduit
	// -- fixedLengthStreamSinkConduit.exchange - io.undertow.server.HttpServerExchange
	//
	// -- this0.current - io.undertow.server.HttpServerExchange
	//
	// -- connection.sourceChannel - org.xnio.conduits.ConduitStreamSourceChannel
	// -- sourceChannel.conduit - io.undertow.conduits.FixedLengthStreamSourceConduit
	// -- conduit.exchange - io.undertow.server.HttpServerExchange
	//
	private void ProcessSelectionKeyImpl(SelectionKeyImpl key)
	{
		try 
		{
			// The attachment field is declared on SelectionKey, so the search starts there rather
			// than on the key's own class.
			Object attachment = getField(SelectionKey.class, "attachment", key, 
				"org.xnio.nio.NioSocketConduit");
			if (attachment != null)
			{
				Object connection = getField(attachment.getClass(), "connection", attachment, 
					"org.xnio.nio.NioSocketStreamConnection");
				if (connection != null)
				{
					// connection.closeListener - io.undertow.server.AbstractServerConnection$CloseSetter
					Class<?> connectionClass = connection.getClass();
					Object closeListener = getField(connectionClass, "closeListener", connection, 
						"io.undertow.server.AbstractServerConnection$CloseSetter");
					if (closeListener != null)
					{
						Object this0 = getField(closeListener.getClass(), "this$0", closeListener, 
							"io.undertow.server.protocol.http.HttpServerConnection");
						if (this0 != null)
						{
							Class<?> this0Class = this0.getClass();
							// An exchange can be reached through the sink conduit, the
							// connection's current exchange and the source conduit; the same
							// exchange may be found by more than one route and is then processed
							// again.
							Object fixedLengthStreamSinkConduit = getField(this0Class, "fixedLengthStreamSinkConduit", this0, 
								"io.undertow.server.protocol.http.ServerFixedLengthStreamSinkConduit");
							if (fixedLengthStreamSinkConduit != null)
							{
								Object exchange = getField(fixedLengthStreamSinkConduit.getClass(), "exchange", fixedLengthStreamSinkConduit, 
									"io.undertow.server.HttpServerExchange");
								if (exchange != null) 
								{
									ProcessServerExchange(exchange);
								}
							}

							Object current = getField(this0Class, "current", this0, 
								"io.undertow.server.HttpServerExchange");
							if (current != null)
							{
								ProcessServerExchange(current);
							}
						}
					}

					// sourceChannel.conduit - io.undertow.conduits.FixedLengthStreamSourceConduit
					Object sourceChannel = getField(connectionClass, "sourceChannel", connection, 
						"org.xnio.conduits.ConduitStreamSourceChannel");
					if (sourceChannel != null)
					{
						Object conduit = getField(sourceChannel.getClass(), "conduit", sourceChannel, 
							"io.undertow.conduits.FixedLengthStreamSourceConduit");
						if (conduit != null)
						{
							Object exchange = getField(conduit.getClass(), "exchange", conduit, 
								"io.undertow.server.HttpServerExchange");
							if (exchange != null) 
							{
								ProcessServerExchange(exchange);
							}
						}
					}
				}
			}
		}
		catch (Throwable e) 
		{
			logThrowable(e, "Processing SelectionKeyImpl " + key);
		}
		
	}

	@SuppressWarnings({ "rawtypes" })
	private void ProcessXnioHashMap(Object selectorMap)
	{
		try 
		{
			// Reads the HashMap's bucket array as entries, so the map's own methods are bypassed.
			Object tableValue = fieldUtils.getInstanceFieldValue(selectorMap, "table", Map.Entry[].class);
			if (tableValue != null)
			{
				Map.Entry[] table = (Map.Entry[]) tableValue;
				// Each bucket slot's node and the nodes chained behind it through "next" are
				// examined. Both the key and the value are checked for a SelectionKeyImpl.
				for (int i = 0; i < table.length; i++) 
				{
					Map.Entry o = table[i];
					while (o != null)
					{
						Object value = o.getValue();
						if (value != null && value instanceof SelectionKeyImpl)
						{
							ProcessSelectionKeyImpl((SelectionKeyImpl)value);
						}
						Object key = o.getKey();
						if (key != null && key instanceof SelectionKeyImpl)
						{
							ProcessSelectionKeyImpl((SelectionKeyImpl)key);
						}
						// The chain is followed through each node's "next" field until it ends in
						// null.
						o = fieldUtils.getInstanceFieldValue(o, "next", Map.Entry.class);
					}
				}
			}
		}
		catch (Throwable e) 
		{
			logThrowable(e, "Processing Xnio HashMap");
		}
	}
	

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void cleanDeploymentInfoXnioWorkerThread(Thread thread) 
	{
		try 
		{
			// Only threads whose class is exactly the XNIO worker thread are processed; all others
			// return at once.
			if (thread.getClass().getName().equals("org.xnio.nio.WorkerThread"))
			{
				// WorkerThread.selector - sun.nio.ch.EPollSelectorImpl
				Class<?> ePollSelectorImplClass = Class.forName("sun.nio.ch.EPollSelectorImpl");
				Object threadEpollSelector = fieldUtils.getInstanceFieldValue(thread, "selector", ePollSelectorImplClass);

				if (threadEpollSelector != null)
				{
					
					Object fdToKey = fieldUtils.getInstanceFieldValue(threadEpollSelector, "fdToKey", HashMap.class);
					if (fdToKey != null)
					{
						ProcessXnioHashMap(fdToKey);
					}
					// The "keys" set is used only as a presence check; the map processed next is
					// the selector's own "map" field.
					Object keys = fieldUtils.getInstanceFieldValue(threadEpollSelector, "keys", HashSet.class);
					if (keys != null)
					{
						Object map = fieldUtils.getInstanceFieldValue(threadEpollSelector, "map", HashMap.class);
						if (map != null)
						{
							ProcessXnioHashMap(map);
						}
					}
				}
			}
		}
		catch (Throwable e) 
		{
			logThrowable(e, "cleaning DeploymentInfo XnioWorker Thread " + thread);
		}
	}
}
