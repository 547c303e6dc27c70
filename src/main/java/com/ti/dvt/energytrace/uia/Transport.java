package com.ti.dvt.energytrace.uia;

import com.ti.debug.engine.DebugEngine;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.Pod;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.IEventTransport;
import com.ti.uia.host.core.Session;

import java.util.Stack;

/**
 * The UIA event transport of an EnergyTrace session: it opens the pod when the session connects,
 * starts and stops it on the session's commands, and writes the pod's records into the session's
 * input stream.
 */
public class Transport implements IEventTransport, Pod.IListener
{
	public enum ETMode
	{
		ET_PROFILING_ANALOG,			// Current, voltage and energy
		ET_PROFILING_ANALOG_DSTATE,		// ... and the device state
	}

	public enum ETCallbackMode
	{
		ET_CALLBACKS_CONTINUOUS,		// Data flows whenever connected
		ET_CALLBACKS_ONLY_DURING_RUN,	// Data flows only while the target runs
	}

	static ETMode mode = null;
	static ETCallbackMode callbackMode = ETCallbackMode.ET_CALLBACKS_CONTINUOUS;
	static boolean targetRunning = false;
	static Stack<String> streamErrors = new Stack<String>();

	Session.Config config;
	Session session = null;

	public Transport(Session.Config config)
	{
		this.config = config;
	}

	/**
	 * @param full true for the CPU name as given, false for the part after the last '/'
	 * @return the name of the session's (first) endpoint
	 */
	public String getCpuName(boolean full)
	{
		String name = config.getEndpoints().get(0).getName();
		return full ? name : name.substring(name.lastIndexOf('/') + 1);
	}

	public static IApplication getDebugEngine()
	{
		return DebugEngine.getInstance();
	}

	/**
	 * Without a CPU the pod is reached through the (hidden) debug session, which must be
	 * configured; a named CPU must be connected in the IDE.
	 * @return the profiling mode the pod offers, or null when it can't be reached
	 */
	public static ETMode testConnection(String cpu)
	{
		if (cpu == null) {
			if (!getDebugEngine().isConfigured())
				return null;
		}
		else {
			IDECPU idecpu = IDEAdapterManager.getCurrentIDE().getCPUByName(cpu);
			if (idecpu == null || !idecpu.isTargetConnected())
				return null;
		}
		return Pod.getInstance().hasStates() ? ETMode.ET_PROFILING_ANALOG_DSTATE : ETMode.ET_PROFILING_ANALOG;
	}

	public static void setMode(ETMode mode)
	{
		Transport.mode = mode;
	}

	public static ETMode getMode()
	{
		return mode;
	}

	public static void setcallbackMode(ETCallbackMode mode)
	{
		callbackMode = mode;
	}

	public static ETCallbackMode getCallbackMode()
	{
		return callbackMode;
	}

	/**
	 * The target is about to run: data flows from here on, and earlier stream errors are dropped.
	 */
	public static void onStarting()
	{
		streamErrors.clear();
		targetRunning = true;
	}

	public static void onStarted()
	{
		targetRunning = true;
	}

	public static void onHalt()
	{
		targetRunning = false;
	}

	public static Stack<String> getStreamErrors()
	{
		return streamErrors;
	}

	@Override
	public void connect(Session session)
	{
		this.session = session;
		Pod.getInstance().open(mode == ETMode.ET_PROFILING_ANALOG_DSTATE, this);
	}

	@Override
	public void disconnect()
	{
		Pod.getInstance().close();
		session = null;
	}

	@Override
	public void sendCommand(Endpoint endpoint, int command, String name, long[] args)
	{
		if ("Start".equals(name))
			Pod.getInstance().start();
		else if ("Stop".equals(name))
			Pod.getInstance().stop();
	}

	@Override
	public void onData(byte[] bytes)
	{
		Session _session = session;
		if (_session == null)
			return;
		if (callbackMode == ETCallbackMode.ET_CALLBACKS_ONLY_DURING_RUN && !targetRunning)
			return;
		_session.getInputStream().write(bytes, 0, bytes.length);
	}

	@Override
	public void onError(String message)
	{
		streamErrors.push(message);
	}
}
