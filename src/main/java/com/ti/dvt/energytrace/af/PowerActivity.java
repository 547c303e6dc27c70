package com.ti.dvt.energytrace.af;

import com.ti.dvt.datamodel.core.IProgress;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.actions.DebugSessionHandler;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.solution.PowerAnalysisSolution;
import com.ti.dvt.energytrace.uia.Transport;
import com.ti.dvt.energytrace.views.DSManager;
import com.ti.dvt.energytrace.views.Dashboard;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.uia.datamanagement.UIABuffer;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public class PowerActivity {

	PowerAnalysisSolution ppSol		= null;
	/**
	 * This is the shared instance; the public constructor still allows others.
	 */
	static PowerActivity defaultInstance = new PowerActivity();
	ArrayList<IStateChangeListener> stateChangeListeners = new ArrayList<IStateChangeListener>();

	ActivityState state = ActivityState.Off;
	
	String defaultEndpointName = null;
	
	RuntimeParameter.Battery battery = null;
	
	String cpuProgram = null;
	String activeCPU = null;								// Active core name
	
	int capPeriod = 0;
	
	String lastPath = null;		// The last path used for saving/retrieving statistical profile

	Timer runTimer = null;	// Timer used during a capture
	
	static String Property_RawData = "RawData";				// UIABuffer
	static String Property_RawDataPath = "RawDataPath";		// Path of the saved raw data
	
	static boolean keepRawData = true;
	
	String sessionA = null;
	String sessionB = null;
	
	StatModelManager statModelManager = new StatModelManager();
	
	private IProgress.ISource	progressMonitor = null;

	/**
	 * Hidden instance of DSManager.DSApp
	 */
	DSManager.DSApp hiddenDsApp = null;

	public static PowerActivity getDefault() {
		return defaultInstance;
	}

	/**
	 * Add a state change listener
	 * @param listener listener to add
	 */
	public void addStateChangeListener(IStateChangeListener listener) {
		stateChangeListeners.add(listener);
	}

	/**
	 * Remove a state change listener
	 * @param listener listener to remove
	 */
	public void removeStateChangeListener(IStateChangeListener listener) {
		stateChangeListeners.remove(listener);
	}

	/**
	 * Notify all listeners that the state has changed
	 * @param newState new state
	 * @param oldState old state
	 */
	void fireStateChangedEvent(ActivityState newState, ActivityState oldState) {
		// A listener that adds or removes listeners during this loop causes a
		// ConcurrentModificationException.
		for(IStateChangeListener listener : stateChangeListeners) {
			listener.stateChanged(newState, oldState);
		}
	}

	public enum ActivityState{	// Power analysis state
		Off,			// Solution has not been loaded (or closed)
		Standby,		// No active collection
		Stopped,		// No active collection (but there has been a collection)
		Running,		// Actively collecting data
		Paused,			// Collection paused
	}
	
	public interface IStateChangeListener {
		public void stateChanged(ActivityState newState, ActivityState oldState);
	}
	
	public ActivityState getState() { return state; }
	/**
	 * Listeners are notified even when the state does not change.
	 */
	public void setState(ActivityState state) {
		ActivityState oldState = this.state;
		this.state	= state;
		fireStateChangedEvent(this.state, oldState);
	}
	
	public PowerActivity() {
		ppSol = new PowerAnalysisSolution();
		state = ActivityState.Off;
	}
	
	public RuntimeParameter getRuntimeParameter() {
		return Activator.getDefault().getRuntimeParameter();
	}

	public void setDefaultEndpointName(String name) {
		this.defaultEndpointName	= name;
	}
	
	public void onTurnOn() {
		Activator.getLogger().entering(PowerActivity.this.getClass().getName(), "onTurnOn");
		
		// Listeners see Standby while isOn() is still false, because the solution is loaded
		// further down.
		setState(ActivityState.Standby);
		
		if (Activator.getDefault().getConfig().isModeAnalog()) {
			Transport.setMode(Transport.ETMode.ET_PROFILING_ANALOG);
		}
		else {
			Transport.setMode(Transport.ETMode.ET_PROFILING_ANALOG_DSTATE);
		}
		
		if (getRuntimeParameter().isNoDebugger()) {
			Transport.setcallbackMode(Transport.ETCallbackMode.ET_CALLBACKS_CONTINUOUS);
		}
		else {
			Transport.setcallbackMode(Transport.ETCallbackMode.ET_CALLBACKS_ONLY_DURING_RUN);
		}

		// The endpoint name may be null here unless setDefaultEndpointName was called; onTurnOff
		// clears it.
		ppSol.load(defaultEndpointName); 		// Load the solution

		DebugSessionHandler.getInstance().setActivity(this);
		
		updateGraphXSpan(capPeriod);
		
		if (Activator.getDefault().getConfig().isModeAnalog()) {
			ppSol.dpPowerAnalyzer.setHeaderType(MSPPowerAnalyzer.ETHeaderType.IVE);
		}
		else {
			ppSol.dpPowerAnalyzer.setHeaderType(MSPPowerAnalyzer.ETHeaderType.SVIE);		// Report voltage
		}
		
		ppSol.dpPowerAnalyzer.setBattery(getRuntimeParameter().getBattery());
		
		// Override the default averaging length
		Integer len = getRuntimeParameter().getRuntimePropertyIntValue("AverageLength");
		if (len != null) {
			ppSol.dpPowerAnalyzer.setAveragingPeriod(len);
		}
		
		// Without a peripheral, a request for peripheral mode falls back to plain Analog_PC.
		if (!ppSol.dpPowerAnalyzer.hasPeripheral()) {
			RuntimeParameter.EnumMode _mode = getRuntimeParameter().getMode();
			if (_mode == RuntimeParameter.EnumMode.Analog_PC_PERIF) {
				getRuntimeParameter().setMode(RuntimeParameter.EnumMode.Analog_PC);
			}
		}

	}

	/**
	 * Update the X-Axis span of the State, Power and Energy graphs to match
	 * the capture period.
	 * @param periodMS time in msec
	 */
	public void updateGraphXSpan(int periodMS) {
		// Nothing is set before the solution is loaded. This is why onTurnOn calls this only after
		// ppSol.load.
		if (!ppSol.isLoaded()) {
			return;
		}

		// A negative or zero period both remove the span (-1). The graphs then show the full
		// range.
		if (periodMS < 0) {	
			// Capture forever
			ppSol.setStateGraphXRangeSpan(-1);		
			ppSol.setPowerGraphXRangeSpan(-1);		
			ppSol.setEnergyGraphXRangeSpan(-1);		
		}
		else if (periodMS == 0) {
			// Disable span
			ppSol.setStateGraphXRangeSpan(-1);		
			ppSol.setPowerGraphXRangeSpan(-1);		
			ppSol.setEnergyGraphXRangeSpan(-1);		
		}
		else {
			// Capture timed
			ppSol.setStateGraphXRangeSpan(periodMS*1E06);		
			ppSol.setPowerGraphXRangeSpan(periodMS*1E06);		
			ppSol.setEnergyGraphXRangeSpan(periodMS*1E06);		
		}
	}

	public void onTurnOff() {
		Activator.getLogger().entering(PowerActivity.this.getClass().getName(), "onTurnOff");

		DebugSessionHandler.getInstance().setActivity(null);
		
		// onStop returns at once when no solution is loaded.
		onStop();		// Stop if not already stopped.
		
		setState(ActivityState.Off);
		
		ppSol.close();					// Cleanup
		
		statModelManager.clearStats();
		
		clearSelect();
		
		Transport.setMode(null);

		defaultEndpointName = null;
	}
	
	public void onToggleOnOff(){
		if(isOn())
			onTurnOff();
		else
			onTurnOn();
	}
	
	public boolean isOn() { return ppSol.isLoaded(); }
	
	public boolean isDataAccurate() {
		
		// Without a debugger the data is always accurate
		if (Activator.getDefault().getRuntimeParameter().isNoDebugger()) {
			return true;
		}
		
		// Only the analog mode is accurate
		if (!Activator.getDefault().getRuntimeParameter().isModeAnalog()) {
			return false;
		}
		
		// Requires free-running mode
		if (!Activator.getDefault().getConfig().isFreeRunning()) {
			return false;
		}
		
		return true;
	}
	
	public String findCpuName(){
		String cpuName = null;
		// A CPU chosen through onCpuChange takes precedence over the name reported by the
		// transport. Null is returned if any link in the chain is missing.
		if (activeCPU != null) {
			cpuName = activeCPU;
		}
		else
		{
			if( ppSol.solution == null )
				return null;
			if( ppSol.dpUiaSource == null )
				return null;
			if( ppSol.dpUiaSource.getEngine() == null )
				return null;
			Transport uiaTransport = (Transport)ppSol.dpUiaSource.getEngine().getUiaSession().getEventTransport();
			if(uiaTransport == null)
			{
				return null;
			}
			
			cpuName = uiaTransport.getCpuName(false);
		}
		return cpuName;
	}
	
	public boolean isCPUCortexM()
	{
		String cpuName = findCpuName();
		return isCpuCortexM(cpuName);
	}
	
	public void onRun() {
		Activator.getLogger().entering(PowerActivity.this.getClass().getName(), "onRun");
		if( ppSol.solution == null )
			return;
		
		// This guard keeps a second Start from creating a second capture timer.
		if (getState() == ActivityState.Running) {
			return;
		}

		if (activeCPU != null && ppSol.dpUiaSource.getEngine() != null) 
		{
			Session _uiaSession = ppSol.dpUiaSource.getEngine().getUiaSession();
			Session.Config _cfg = _uiaSession.getConfig();
			ArrayList<Session.Config.Endpoint> eps = _cfg.getEndpoints();
			if (eps!=null && eps.size() > 0) {
				String _epName = eps.get(0).getName();
				
				// The core matches when the names are equal ignoring case, or when activeCPU ends
				// with the endpoint name (case-sensitive), as in "id/Name".
				if (activeCPU.compareToIgnoreCase(_epName) != 0 &&				// Is the core matched ?
						activeCPU.endsWith(_epName) == false)					// Take care of possible "id/Name"
				{
					// ------- Switch to the activeCPU ...
					Transport.ETMode originalMode = Transport.getMode();
					Transport.setMode(null);
					_uiaSession.close();
					ppSol.dpUiaSource.shutdownEngine();
					
					String coreName = activeCPU;
					// For example, "abc/Core1" becomes "Core1". A name without '/' is kept whole.
					int separatorIdx = coreName.lastIndexOf('/');	// Keep only the part after the last '/'
					
					if (separatorIdx >= 0) {
						coreName = coreName.substring(separatorIdx+1);
					}
					
					eps.get(0).setName(coreName);
			
					Transport.setMode(originalMode);
		
					ppSol.dpUiaSource.setUiaSessionConfig(_cfg);	
					
					ppSol.solution.reconfigure();
				}
				
				// The program file is set on the config endpoint here, and again below on the live
				// endpoint created by run().
				if (cpuProgram != null) {
					eps.get(0).setOutFile(cpuProgram);
				}		
			}
		}
		
		Transport.onStarting();
			
		ppSol.solution.run();
		
		Collection<Endpoint> eps = ppSol.dpUiaSource.getEngine().getUiaSession().getEndpoints().values();
		
		// Only the first endpoint is used.
		assert eps.size() == 1;
		
		Endpoint ep0 = eps.iterator().next();
		
		if (ep0 != null && cpuProgram != null) {
			ep0.setOutFile(cpuProgram);
		}
	
		ppSol.dpUiaSource.getEngine().getUiaSession().connect();
		ppSol.dpUiaSource.getEngine().getUiaSession().sendCommand(null, 3, "Start", null);
		
		// The host start time is stamped right after Start is sent.
		ppSol.dpPowerAnalyzer.getModel().setHostStartTimeToCurrent();
		// capPeriod is multiplied by 1000, for example 5000 becomes 5,000,000.
		ppSol.dpPowerAnalyzer.setCapturePeriod(capPeriod*1000);
		updateGraphXSpan(capPeriod);
		
		setState(ActivityState.Running);

		startRunTimer(capPeriod);

		Transport.onStarted();

		Activator.getLogger().exiting(PowerActivity.this.getClass().getName(), "onRun");
	}

	public void onPause() {
		Activator.getLogger().entering(PowerActivity.this.getClass().getName(), "onPause");
		if( ppSol.solution == null )
			return;
		// The state is published before the command is sent, and the current state is not checked.
		setState(ActivityState.Paused);
		ppSol.dpUiaSource.getEngine().getUiaSession().sendCommand(null, 3, "Stop", null);
	}

	public void onResume() {
		Activator.getLogger().entering(PowerActivity.this.getClass().getName(), "onResume");
		if( ppSol.solution == null )
			return;
		setState(ActivityState.Running);
		ppSol.dpUiaSource.getEngine().getUiaSession().sendCommand(null, 3, "Start", null);
	}

	/**
	 * Synchronized because onStop is called both from UI actions and from the capture timer
	 * thread.
	 */
	synchronized public void	onStop() {
		Activator.getLogger().entering(PowerActivity.this.getClass().getName(), "onStop");		
		
		if (ppSol.solution == null) {
			return;
		}

		// A repeated stop only stamps the end time and refreshes the measurements again. The
		// session is not stopped or disconnected a second time.
		if (getState() == ActivityState.Stopped) {
			// Already in the stopped state ...
			
			if (ppSol != null && ppSol.dpPowerAnalyzer != null) {
				StatModel model = ppSol.dpPowerAnalyzer.getModel();
				if (model != null) {
					model.setHostEndTimeToCurrent();
					model.setNameByHostTime();
					
					refreshMeasurements(model);
					statModelManager.setCurrentModel(model);
				}								
			}
			
			if (getRuntimeParameter().getCaptureLength() > 0) {				
				updateGraphXSpan(-1);		// Unset so we can look at the whole range ...				
			}

			return;
		}
		
		// The order matters: stop the target and disconnect, stop the timer, snapshot the model,
		// publish Stopped, stop the solution, then wait for the source thread.
		if (ppSol.dpUiaSource.getEngine() != null) {	
			ppSol.dpUiaSource.getEngine().getUiaSession().sendCommand(null, 3, "Stop", null);
			ppSol.dpUiaSource.getEngine().getUiaSession().disconnect();
		}
		stopRunTimer();		// Stop other threads ...

		if (ppSol != null && ppSol.dpPowerAnalyzer != null) {
			StatModel model = ppSol.dpPowerAnalyzer.getModel();
			if (model != null) {
				model.setHostEndTimeToCurrent();
				model.setNameByHostTime();
				
				refreshMeasurements(model);
				statModelManager.setCurrentModel(model);
			}								
		}
		
		setState(ActivityState.Stopped);
		
		ppSol.solution.stop();

		if (getRuntimeParameter().getCaptureLength() > 0) {				
			updateGraphXSpan(-1);		// Unset so we can look at the whole range ...				
		}
		
		// Wait up to about one second for the UIA source thread to finish
		int loops = 50;
		while(!ppSol.dpUiaSource.isThreadDone()) {
			try {
				Thread.sleep(20);
				loops--;
			} catch (InterruptedException e) {
				break;
			}

			if (loops <= 0) {
				// Timeout
				Activator.getLogger().fine("Timeout: waiting UIA source thread done");
				break;
			}
		}

		Activator.getLogger().exiting(PowerActivity.this.getClass().getName(), "onStop");		

		// Transport is told about the halt only after the wait for the source thread.
		Transport.onHalt();
	}

	public void onReset() {
		Activator.getLogger().entering(PowerActivity.this.getClass().getName(), "onReset");		
	}
	
	public void onApplyFilter(String filterName){	
		
		if (getPpSol() == null) {
			return;
		}
		if (getPpSol().dpPowerAnalyzer == null) {
			return;
		}
		
		// "None", in any case, is stored as null, meaning no filter.
		if (filterName != null && filterName.equalsIgnoreCase("None")) {
			filterName = null;
		}
		Activator.getDefault().getConfig().setFilterName(filterName);
		
		getPpSol().setPowerGraphProperties();	// Refresh the power graph with the new filter
	}
	
	public void onApplyOptimizer(int mode) {
	}
	
	public void setBattery(RuntimeParameter.Battery battery) {
		this.battery = battery;
	}
	
	public RuntimeParameter.Battery getBattery() {
		return this.battery;
	}
	
	public void onProgramLoaded(String file) {
		cpuProgram = file;
	}
	
	public void onCpuChange(String cpu) {
		activeCPU = cpu;
	}
	
	/**
	 * @return the capPeriod
	 */
	public int getCapPeriod() {
		return capPeriod;
	}

	/**
	 * @param capPeriod the capPeriod to set
	 */
	public void setCapPeriod(int capPeriod) {
		this.capPeriod = capPeriod;
		updateGraphXSpan(capPeriod);
	}
	
	/**
	 * @return the full path of the last accessed data file.
	 */
	public String getLastPath() {
		return lastPath;
	}
	
	/**
	 * @param lastPath The path to set as the last path of interest.
	 */
	public void setLastPath(String lastPath) {

		// Two cases: this is a path to an existing dir 
		// or a file

		File file = new File(lastPath);

		// A file path is reduced to its parent directory; a bare file name has no parent, so null
		// is stored. lastPath must not be null.
		if (file.isDirectory()) {
			this.lastPath = lastPath;
		}
		else {
			this.lastPath = file.getParent();
		}
	}
	
	/**
	 * Start a timer that checks the capture progress every second and
	 * stops the capture once the given duration has elapsed.
	 * @param period capture duration in ms
	 */
	void startRunTimer(int period) {
		Activator.getLogger().entering(PowerActivity.this.getClass().getName(), "startRunTimer");

		// A new Timer and a new task are created for every capture, because a cancelled Timer
		// cannot schedule tasks again.
		runTimer = new Timer("EnergyTrace Capture");
		MyTimerTask timerTask = new MyTimerTask(period, 1000);
		timerTask.start();
	}
		
	void stopRunTimer() {
		Activator.getLogger().entering(PowerActivity.this.getClass().getName(), "stopRunTimer");

		if (runTimer != null) {
			runTimer.cancel();
			runTimer = null;
		}
		
		if (progressMonitor != null) {
			progressMonitor.done();
		}
	}
		
	class MyTimerTask	extends TimerTask {
		long duration;
		long period;
		long startTime;
		long endTime;
		long elapsed;

		public MyTimerTask() {
			super();
		}
		
		public MyTimerTask(long duration, long period) {
			super();
			this.duration = duration;			// duration in ms
			this.period = period;				// period in ms
		}
		
		public void run() {
			long currentTime = System.currentTimeMillis();
			elapsed = currentTime - startTime;
			
			StatModel model = ppSol.dpPowerAnalyzer.getModel();
			if (model != null) {
				// The target stopwatch overrides the wall-clock value computed above. It reports
				// nanoseconds, for example 2,500,000,000 ns / 1,000,000 = 2500 ms.
				long elapsed = model.getTargetStopWatch().getElapsedTime();		// In nS
				elapsed   /= 1000000;	// In ms
				this.elapsed = elapsed;
			}
		
			// A duration of 0 or less never stops the capture automatically. In that case the task
			// only reports progress and checks for errors.
			if (duration > 0 && this.elapsed >= duration) {
				endTime = currentTime;
				// This runs on the timer thread. onStop is synchronized and cancels this same
				// timer; the task that is currently running still finishes the error checks below.
				onStop();
			} else {
				if (progressMonitor != null) {
					// Update fields
					progressMonitor.canContinue(this.elapsed, duration);					
				}
			}
			
			//check stream status.
			Stack<String> errors = Transport.getStreamErrors();
			if (errors != null && !errors.isEmpty()) {
				onStop();
				String msg = errors.pop();
				Dashboard.reportError(msg);
				errors.clear();
			}
			
			assert getPpSol() != null;
			assert getPpSol().dpPowerAnalyzer != null;
			
			errors = getPpSol().dpPowerAnalyzer.getErrors();
			if (errors!=null && !errors.isEmpty()) { 
				onStop();
				String msg = errors.pop();
				Dashboard.reportError(msg);
				errors.clear();
			}
		}

		public void start() {
			startTime = System.currentTimeMillis();
			endTime = 0;
			elapsed = 0;
			
			// At a fixed rate, the first run comes one period (1000 ms) after start, not
			// immediately.
			runTimer.scheduleAtFixedRate(this, period, period);
		}		
	}

	// --------------------------
	// Load/Save current profile
	// --------------------------
	
	/**
	 * Add the reference dataset from the saved model
	 * path specified
	 * @param fileName The saved model to load / path to rawdata
	 * @return A reference to the statModel obtained
	 * @throws FileNotFoundException
	 */
	public StatModel loadRefDataset(String fileName) throws FileNotFoundException {
		
		StatModel sm				= null;
		MSPPowerAnalyzer.LogBuffer _logBuffer		= null;		
		
		sm = loadModel(fileName);	// Load the dataset associated with the refData
		assert sm != null;

		assert getPpSol() != null;
		assert getPpSol().dpPowerAnalyzer != null;
		
		// sm must be non-null here; the load result is only checked by assert.
		selectB(sm.getName());

		if (keepRawData) {
			// process raw data.
			String _path = sm.getProperties().getProperty(Property_RawDataPath);
			if (_path != null && _path.length() > 0) {
				_logBuffer = getPpSol().dpPowerAnalyzer.loadRefBufferFrom(sm.getName(), _path);
			}
			

			if (_logBuffer !=  null) {

				//store the raw data back in the properties
				UIABuffer _tempBuffer = _logBuffer.getBuffer();
				if (_tempBuffer != null) {
					sm.getProperties().put(Property_RawData, _tempBuffer);
				}
				
				// reprocess() changes the host start time, so it is saved here and restored
				// afterwards.
				long _start = ppSol.dpPowerAnalyzer.getModel().getHostStopWatch().getStart();
				
				// Reprocess with the reference dataset loaded
				getPpSol().dpPowerAnalyzer.reprocess();
				
				// Restore the original host start time
				ppSol.dpPowerAnalyzer.getModel().getHostStopWatch().setStart(_start);			

				// onStop stamps the end time and refreshes the measurements of the reprocessed
				// model.
				onStop();

			}
		}

		setLastPath(fileName);
		
		return sm;	
	}

	/**
	 * Save the live dataset to the specified location.
	 * @param fileName
	 * @throws FileNotFoundException
	 */
	public void saveRefDataset(String fileName) throws FileNotFoundException {		
		// The current model is saved; with no current model the name is null and the lookup
		// returns null.
		StatModel model = getSession(getCurrentSession());
		saveRefDataset(model, fileName);		
		
	}
	
	/**
	 * Save the provided model to the specified location.
	 * @param fileName
	 * @throws FileNotFoundException
	 */
	public void saveRefDataset(StatModel model, String fileName) throws FileNotFoundException {
		assert model != null;
		assert getPpSol() != null;
		assert getPpSol().dpPowerAnalyzer != null;
		
		// Raw data is written only for finite captures. The directory is named after the model and
		// placed next to fileName.
		if (keepRawData && !getRuntimeParameter().isInfiniteCapture()) {
			// Write the content of the local buffer to file
			// return the filename under which the raw data has been written.
			File _file = new File(fileName);
			String _path = UIABuffer.createDir(_file.getParent(), new String[]{model.getName()});
			String _fileName = getPpSol().dpPowerAnalyzer.saveLocalBufferTo(_path);

			// The raw-data path is put in the properties before saveModel so that it is stored
			// with the model.
			model.getProperties().put(Property_RawDataPath, _fileName);
		}
		
		saveModel(model, fileName);
		setLastPath(fileName);
	}
	
	public void resetRefDataset() {
		
		// Infinite captures are skipped.
		if(getRuntimeParameter().isInfiniteCapture()){
			return;
		}	
		
		assert getPpSol() != null;
		assert getPpSol().dpPowerAnalyzer != null;

		getPpSol().dpPowerAnalyzer.clearRefBuffer();

		// Keep the original host start time
		long _start = ppSol.dpPowerAnalyzer.getModel().getHostStopWatch().getStart();

		// Force a reprocess
		getPpSol().dpPowerAnalyzer.reprocess();
		ppSol.dpPowerAnalyzer.getModel().setEnergyOnlyMode(Activator.getDefault().getConfig().isModeAnalog());
		ppSol.dpPowerAnalyzer.getModel().getHostStopWatch().setStart(_start);

		onStop();

	}

	public void removeRefDataset(String fileName) throws FileNotFoundException {
		StatModel sm = null;

		// Layout: <fileName> and, in the same directory,
		// a directory <modelName> holding the raw data files
		File _smFile = new File(fileName);

		if (_smFile.exists() == false) {
			return;
		}

		if (keepRawData) {
			// Load the dataset associated w/ the refData; it does not join the sessions
			sm = StatModel.load(fileName, new StatModel.StatModelExceptionListener());
			String _path = sm.getProperties().getProperty(Property_RawDataPath);
			if (_path != null && _path.length() > 0) {
				getPpSol().dpPowerAnalyzer.clearRefBuffer();

				File _rootDir = new File(_smFile.getParent());
				if (_rootDir.exists() && _rootDir.isDirectory()) {
					File _rawDir = new File( _rootDir + File.separator + sm.getName() );
					if (_rawDir.exists() && _rawDir.isDirectory()) {
						File[] _files = _rawDir.listFiles();
						for (int i=0; i<_files.length; i++) {
							// deleteOnExit schedules a deletion when the JVM exits only for files
							// the immediate delete could not remove.
							if (!_files[i].delete()) {
								_files[i].deleteOnExit();
							}
						}
						if (!_rawDir.delete()) {
							_rawDir.deleteOnExit();
						}
					}
				}
			}
		}

		if (!_smFile.delete()) {
			_smFile.deleteOnExit();
		}

	}
	
	public boolean hasRefDataset() {
		if (getPpSol() == null) { return false; }
		if (getPpSol().dpPowerAnalyzer == null) { return false; }
		
		return getPpSol().dpPowerAnalyzer.isRefBufferLoaded();
	}
	
	public void refreshMeasurements(StatModel model) {
		if (model == null) return;
		
		// A peripheral node refreshes its children but not itself. Every other top-level node
		// refreshes only itself.
		for (Node node : model.getRoot().getChildren()) {
			
			if (node instanceof StatModel.PeripheralNode) {
				for (Node node2 : node.getChildren()) {
					node2.refreshMeasurementValue();
				}
			}
			else {
				node.refreshMeasurementValue();
			}
		}
	}
	
	public void saveModel(StatModel model, String fileName) throws FileNotFoundException {
	
		if (model == null || fileName == null || fileName.length() == 0) {
			return;
		}
		
		// Save this session
		if (Activator.getLogger().isLoggable(Level.INFO)) {
			Activator.getLogger().log(Level.INFO, "Save current session to file: " + fileName);
		}
						
		// The model is registered under its name, replacing any model with the same name.
		model.store(fileName, new StatModel.StatModelExceptionListener());
		statModelManager.addStat(model);
	}
	
	public StatModel loadModel(String fileName) throws FileNotFoundException {
		// A null or empty name loads nothing and returns null.
		if (fileName == null || fileName.length() == 0) {
			return null;
		}
				
		StatModel model = null;	

		// Load this session
		if (Activator.getLogger().isLoggable(Level.INFO)) {
			Activator.getLogger().log(Level.INFO, "Load session from file: " + fileName);
		}

		model = StatModel.load(fileName, new StatModel.StatModelExceptionListener());
		
		if (model != null) {
			statModelManager.addStat(model);
		}
		
		return model;
	}
	
	public PowerAnalysisSolution getPpSol() {
		return ppSol;
	}
	
	public StatModel getSession(String name) {
		return statModelManager.getStat(name);
	}
	
	public Collection<StatModel> getSessions() {
		return statModelManager.getStats();
	}
	
	public void selectA(String session) {
		sessionA = session;
	}
	
	public void selectB(String session) {
		sessionB = session;
	}
	
	public void clearSelect() {
		sessionA = null;
		sessionB = null;
	}
	
	public boolean isSelectedA(String session){
		if (session == null || sessionA == null) {
			return false;
		}
		
		// The comparison ignores case.
		if (session.compareToIgnoreCase(sessionA) == 0) {
			return true;
		}
		return false;		
	}
	
	public boolean isSelectedB(String session){
		if (session == null || sessionB == null) {
			return false;
		}
		
		if (session.compareToIgnoreCase(sessionB) == 0) {
			return true;
		}
		return false;		
	}
	
	public String getSelectA() {
		return sessionA;
	}
	
	public String getCurrentSession() {
		StatModel model = statModelManager.getCurrentModel();
		
		if (model == null) {
			return null;
		}
		
		return model.getName();	
	}
	
	public String getSelectB() {
		return sessionB;
	}
	
	public StatModel diffSessions(String session1, String session2) {		
		StatModel m1 = statModelManager.getStat(session1);
		StatModel m2 = statModelManager.getStat(session2);
		
		return diffSessions(m1, m2);
	}
	
	public StatModel diffSessions(StatModel session1, StatModel session2) {
		if (session1 == null) {
			return null;
		}
		
		// A null B resets session1 to its own baseline, and null is returned.
		if (session2 == null) { // Null 'B' => use the baseline
			session1.resetReference();
			return null;
		}

		// Compare (2) 
		if (Activator.getLogger().isLoggable(Level.INFO)) {
			Activator.getLogger().log(Level.INFO, "Compare 2 sessions: " + session1.getName() + " <-> " + session2.getName());
		}
		return session1.compareTo(session2);
	}
	
	/**
	 * Models are keyed by name, case-sensitively, while the current model is matched ignoring case
	 * and takes precedence.
	 */
	public class StatModelManager {
		HashMap<String, StatModel> statModels	= new HashMap<String, StatModel>();
		StatModel	currentModel					= null;

		public void addStat(StatModel stat) {
			statModels.put(stat.getName(), stat);
		}

		public void removeStat(String stat) {			
			statModels.remove(stat).getName();
		}

		public void clearStats() {
			statModels.clear();
			currentModel	= null;
		}

		public StatModel getStat(String name) {
			if (isStringEmpty(name)) {
				return null;
			}

			if (currentModel!=null && name.equalsIgnoreCase(currentModel.getName())) {
				return currentModel;
			}

			return statModels.get(name);
		}

		public Collection<StatModel> getStats() {
			// This returns the map's live values view, not a copy.
			return statModels.values();
		}

		private boolean isStringEmpty(String str) {
			if (str == null || str.length() == 0) {
				return true;
			}
			return false;
		}

		public StatModel getCurrentModel() {
			return currentModel;
		}

		public void setCurrentModel(StatModel currentModel) {
			this.currentModel = currentModel;
		}

	}
	
	public IProgress.ISource getProgressMonitor() {
		return progressMonitor;
	}

	public void setProgressMonitor(IProgress.ISource progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	public String getCCXMLName(){
		
		RuntimeParameter.EnumTargetConnection conn = getRuntimeParameter().getTargetConnection();
		RuntimeParameter.EnumTargetDevice device = getRuntimeParameter().getTargetDevice();
		
		// Null is returned when either the connection or the device is unset.
		if(conn == null || device == null)
		{
			assert(false);
			return null;
		}
		
		// For example, "EnergyTrace_MSP430_USB1.ccxml".
		return "EnergyTrace_"+device.name()+"_"+conn.name()+".ccxml";
	}

	public String getFullPathCCXML(){
		String dir  = PowerAnalysisSolution.getPath();
		String name = getCCXMLName();
		String path = dir + File.separator + name;
		return path;
	}
	
	private String getConnection() {
		
		RuntimeParameter.EnumTargetConnection conn = getRuntimeParameter().getTargetConnection();
		String targetConnID;
		// conn must not be null, because a switch on null throws NullPointerException. XDS_ET maps
		// to no ID.
		switch (conn) {
		case USB1:
			targetConnID = "TI MSP430 USB1";
			break;

		case USB2:
			targetConnID = "TI MSP430 USB2";
			break;

		case USB3:
			targetConnID = "TI MSP430 USB3";
			break;

		case XDS_ET:
			targetConnID = null;
			break;

		default:
			assert(false);
			targetConnID = null;
		}
		
		return targetConnID;
	}

	private String getCore() {
		RuntimeParameter.EnumTargetDevice core = getRuntimeParameter().getTargetDevice();
		
		String targetCoreID;
		
		// core must not be null for the same reason. MSP432 maps to no ID.
		switch (core) {
		case MSP430:
			targetCoreID = "MSP430";
			break;

		case MSP432:
			targetCoreID = null;
			break;

		default:
			assert(false);
			targetCoreID = null;
		}
		
		return targetCoreID;
	}
	
	private Integer getVoltage() {
		Double mV = getRuntimeParameter().getTargetVoltage();
		if (mV == null) return null;
		// The voltage is truncated toward zero, for example 3300.9 becomes 3300.
		return new Integer(mV.intValue());
	}
	
	public DSManager.DSApp launchHiddenDS(String ccxml, String core) throws IllegalArgumentException{
		
		// One DSApp instance is created lazily and reused for every launch.
		if (hiddenDsApp == null) {
			hiddenDsApp = new DSManager.DSApp();
		}
		
		String targetConnID = getConnection();
		String targetCoreID = getCore();
		Integer mV = getVoltage();
		
		hiddenDsApp.launch(ccxml, targetConnID, targetCoreID, mV);
		
		return hiddenDsApp;
	}
	
	public boolean terminateHiddenDS(){
		if (hiddenDsApp == null) {
			return false;
		}
		
		// Nothing is terminated, and false is returned, unless the app exists and is configured.
		if (hiddenDsApp.isConfigured() == false)
		{
			return false;
		}
		
		hiddenDsApp.terminate();
		return true;
	}

	public DSManager.DSApp getHiddenDsApp() {
		return hiddenDsApp;
	}
	
	// Finds out if this CPU is supported by ET Core App
	public static boolean isCpuSupported(IDECPU cpu) {

		if (cpu == null) {
			return false;
		}

		if (isCpuMSP430(cpu)) {
			return true;
		}

		if (isCpuMSP432(cpu)) {
			return true;
		}

		if (isCpuCortexM4(cpu)) {
			return true;
		}
		
		// The Cortex-M test uses the CPU name, while the checks above use the family codes.
		if (isCpuCortexM(cpu.getCPU())) {
			return true;
		}
		return false;
	}
		
	// Tests whether ET LIBS supports this CPU
	public static boolean isCpuCapable(IDECPU cpu) {

		if (cpu == null) {
			return false;
		}
		String cpuName = cpu.getCPU();
		
		if (Transport.testConnection(cpuName) != null) {
			return true;
		}
		
		return false;
	}
	
	// Checks if this CPU belongs to the specified family,subfamily
	public static boolean isCpuType(IDECPU cpu, int family, int subfamily) {
		
		// A family of 0 or less never matches. A negative subfamily matches any subfamily. cpu
		// must not be null.
		if (family <= 0) {
			return false;
		}
		
		int cpuFamily = cpu.getCPUFamily();
		int cpuSubfamily = cpu.getCPUSubFamily();
		
		if (cpuFamily == family) {	
			if (subfamily < 0) {
				// Only match family , but not subfamily
				return true;
			}
			
			// Family & subfamily should match
			if (cpuSubfamily == subfamily) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isCpuMSP430(IDECPU cpu) {
		return isCpuType(cpu, 430, -1);	// MSP430 family
	}

	public static boolean isCpuMSP432(IDECPU cpu) {
		return isCpuType(cpu, 432, -1);	// MSP432 family
	}

	public static boolean isCpuCortexM4(IDECPU cpu) {
		return isCpuType(cpu, 470, 14);	// CortexM4 family/subfamily
	}
	
	public static boolean isCpuCortexM(String cpuName) {
		if (cpuName == null) {
			return false;
		}
		
		// Checked to see if the label is of the form CORTEX_MX
		
		if (cpuName.toUpperCase().contains("CORTEX_M") == true) {
			return true;
		}
		return false;
	}
	
	public static boolean isCpuMSP430(String cpuName) {
		// cpuName must not be null.
		if (cpuName.toUpperCase().contains("MSP430") == true) {
			return true;
		}
		return false;
	}
	
	public void exportProfileToCSV(StatModel model, String fileName) throws FileNotFoundException {
				
		// A null model falls back to the solution's model. Energy-only models produce no file at
		// all.
		if (model == null) {
			if (ppSol != null) {
				model = ppSol.getStatModel();
			}
		}
		
		if (model == null || fileName == null || fileName.length() == 0) {
			return;
		}
		
		if (model.isEnergyOnlyMode()) {
			// No profile data in energy-only mode
			return;
		}
		
		if (Activator.getLogger().isLoggable(Level.INFO)) {
			Activator.getLogger().log(Level.INFO, "Export current session to CSV file: " + fileName);
		}

		StatModelIterator iterator = new StatModelIterator(model, null,			// Complete tree (no prefix)
				StatModel.FIELD_CYCLE, StatModel.FIELD_ENERGY, false);			// Sort parameters
		
		writeToCSVFile(iterator, fileName, false, true);
	
	}
	
	public void exportFunctionProfileToCSV(StatModel model, String fileName, boolean runtimeOnly) throws FileNotFoundException {
		
		if (model == null) {
			if (ppSol != null) {
				model = ppSol.getStatModel();
			}
		}
		
		if (model == null || fileName == null || fileName.length() == 0) {
			return;
		}
		
		if (model.isEnergyOnlyMode()) {
			// No profile data in energy-only mode
			return;
		}
		
		if (Activator.getLogger().isLoggable(Level.INFO)) {
			Activator.getLogger().log(Level.INFO, "Export current session to CSV file: " + fileName);
		}

		// This export covers only the direct children of the node found by this prefix, or of the
		// root if none is found.
		final String prefix = "AM";	// Start node
		StatModelIterator iterator = new StatModelIterator(model, prefix, 
				StatModel.FIELD_CYCLE, StatModel.FIELD_ENERGY, true);			// Sort parameters
		
		writeToCSVFile(iterator, fileName, runtimeOnly, false);
	}
		
	public void exportFunctionProfileToCSTCMD(StatModel model, String fileName, int numItems) throws FileNotFoundException {
		
		if (model == null) {
			if (ppSol != null) {
				model = ppSol.getStatModel();
			}
		}
		
		if (model == null || fileName == null || fileName.length() == 0) {
			return;
		}

		if (model.isEnergyOnlyMode()) {
			// No profile data in energy-only mode
			return;
		}
		
		if (Activator.getLogger().isLoggable(Level.INFO)) {
			Activator.getLogger().log(Level.INFO, "Export current session to CSV file: " + fileName);
		}

		final String prefix = "AM";	// Start node
		StatModelIterator iterator = new StatModelIterator(model, prefix, 
				StatModel.FIELD_CYCLE, StatModel.FIELD_ENERGY, true);			// Sort parameters
		
		writeToCSTCMDFile(iterator, fileName, numItems);
	}
	
	
	
	class StatModelIterator implements Iterator<Node> {

		StatModel	model			= null;
		String		startNode		= null;
		String		sortBy			= null;
		String		sortBy2			= null;
		boolean		childOnly		= false;
		
		Node nodeStart				= null;
		
		NodeComparator nodeComparator = null;
		
		List<Node> nodeList			= null;
		Iterator<Node> iterator		= null;
		
		public StatModelIterator(StatModel model, String startNode, String sortBy, String sortBy2, boolean childOnly) {
			this.model		= model;
			this.startNode	= startNode;
			this.sortBy		= sortBy;
			this.sortBy2	= sortBy2;
			this.childOnly	= childOnly;
			
			init();
		}

		private void init() {

			nodeStart	= model.getRoot();
			
			// Find the start node, then create a sorted list of nodes from this start to the end of the tree
								
			if (startNode != null && !startNode.isEmpty()) {
				// If no node matches the prefix, the root is kept, so the export covers the whole
				// tree.
				Node node = model.findNode(nodeStart, startNode, true);
				
				if (node != null) {
					nodeStart	= node;
				}
			}
			
			nodeComparator	= new NodeComparator(sortBy, sortBy2);

			constructFlatList();
			
			sort();
			
			iterator	= nodeList.iterator();
		}
		
		private void constructFlatList() {
			
			if (nodeList == null) {
				nodeList = new LinkedList<Node>();
			}
			else {
				nodeList.clear();
			}
			
			// With childOnly set, only the direct children of the start node are listed. The start
			// node itself is never in the list.
			boolean recursive = !childOnly;			// Want direct children only?
			
			addChildrenToList(nodeStart, recursive);
		}

		private void addChildrenToList(Node node, boolean recursive) {
			Collection<Node> children	= node.getChildren();
			
			for (Node child : children) {
				// Each child is added before its own descendants, which gives pre-order.
				nodeList.add(child);

				if (recursive) {
					addChildrenToList(child, recursive);
				}
			}
		}
		
		private void sort() {

			// The list is rebuilt from nodeStart before sorting. This means init builds it twice,
			// but the second build is the one that gets sorted.
			constructFlatList();
						
			Collections.sort(nodeList, nodeComparator);
		}

		@Override
		public boolean hasNext() {
			if (iterator == null) {
				return false;
			}
			
			return iterator.hasNext();
		}

		@Override
		public Node next() {
			if (iterator == null) {
				return null;
			}

			return iterator.next();
		}
		@Override
		public void remove() {
			if (iterator == null) {
				return;
			}
			iterator.remove();
		}
	
	}
	
	public class NodeComparator implements Comparator<Node>{

		String sortBy = null;
		String sortBy2 = null;
		
		public NodeComparator(String sortBy, String sortBy2) {
			this.sortBy		= sortBy;
			this.sortBy2	= sortBy2;
		}
		
		/**
		 * Collections.sort is stable, so nodes that compare equal keep their depth-first order
		 * from the flat list. Levels other than 1 to 3 always compare equal, so they are never
		 * reordered.
		 */
		@Override
		public int compare(Node node1, Node node2) {
			// Note: Nodes are represented by the following levels ...
			// Level 0: Parent Node
			// Level 1: Immediate Children (CPU, CLK, PERIF ...)
			// Level 2: Child Children (MCLK, IRQ ....)
			// Level 3: ... etc (Interrupts, Slots ...)
			
			// Top-down nodes retain their order; within a top-down tree we sort by the parameter.
			// Each top-down tree item is sorted by its priority (applied to level 1 item)
			
			int level1 = node1.getLevel();
			int level2 = node2.getLevel();
			
			if (level1 != level2) {
				// Shallower nodes come first, so the sorted list is grouped by depth: all level-1
				// nodes, then all level-2 nodes, and so on.
				return level1 - level2;		// L1 < L2 (up to L3, L4 ...)
			}

			// Level 1 Nodes stay in priority order ... 
			if (level1 == 1) {
				int p1 = getL1Priority(node1);
				int p2 = getL1Priority(node2);
				
				// Reversed subtraction puts higher priorities first: System (10), CPU (8), PERIF
				// (6), CLK (4), then any other name (0).
				return p2 - p1;				
			}

			// Nodes (L2, L3) from here
			
			if ((level1 == 2) || (level1 == 3)) {			// Component/MCLK, SubComponent/Interrupt
				// Siblings from different parents are ordered by the priority of the parent's
				// name, then by the parent's dotted name, not by their own values.
				if (node1.getParent() != node2.getParent()) {	// Different parents => order by parent priority
					int p1 = getL1Priority(node1.getParent());
					int p2 = getL1Priority(node2.getParent());
					
					if (p1 == p2) {
						return node1.getParent().constructLongDotName().compareTo(node2.getParent().constructLongDotName());
					}
					return p2 - p1;				
				}
				
				// Node shares the same parent
				double val1   = node1.getMeasurementValue(sortBy);
				if(Double.isNaN(val1)) val1 = 0;
				double val2   = node2.getMeasurementValue(sortBy);
				if(Double.isNaN(val2)) val2 = 0;
				double diff   = val2 - val1;
				
				// Further sort if required
				
				if (diff == 0 && (sortBy2 != null && !sortBy2.isEmpty())) { // On a tie, use the second sort field
					val1    = node1.getMeasurementValue(sortBy2);
					if(Double.isNaN(val1)) val1 = 0;
					val2    = node2.getMeasurementValue(sortBy2);
					if(Double.isNaN(val2)) val2 = 0;
					
					diff   = val2 - val1;
					
					if (diff == 0) {	// Still a tie: compare by name
						String nval1 = node1.getLongName();
						if (nval1 == null) {
							nval1 = node1.getName();
						}
						
						String nval2 = node2.getLongName();
						if (nval2 == null) {
							nval2 = node2.getName();
						}
						
						// The name tie-break is also reversed, so names sort in descending order.
						// The long name is used when present, and the short name otherwise.
						diff   = nval2.compareTo(nval1);
					}
				}
						
				return (int)Math.signum(diff);
			}
			return 0;
		}
		
		private int getL1Priority(Node node) {
			if (node.getName().equals("System")) { return 10; }
			if (node.getName().equals("CPU")) { return 8; }
			if (node.getName().equals("PERIF")) { return 6; }
			if (node.getName().equals("CLK")) { return 4; }
			
			return 0;
		}
	}
	
	// Columns are the propertyFields
	private void writeToCSVFile( StatModelIterator iterator, 
									String fileName,
									boolean runtimeOnly,		// Yes:No => runtime_only:runtime,energy
									boolean useDotName) throws FileNotFoundException {
		
		final String separator = ",";
		String line = "";
		// The file is created or truncated here, and an unopenable path throws
		// FileNotFoundException.
		PrintWriter file = new PrintWriter(fileName);
		
		line = "Item" + separator + "Runtime (nS)";
		if (!runtimeOnly) {
			line += separator + "Energy (nJ)";
		}
		file.println(line);
		
		while (iterator.hasNext()) {
			Node node = iterator.next();

			String label = null;

			if (useDotName == true) {
				label = node.constructLongDotName();
			}
			else {
				label = node.getLongOrShortName();
			}

			// Nodes without a label are skipped.
			if (label == null) {
				continue;
			}

			double energyVal = node.getMeasurementValue(StatModel.FIELD_ENERGY);
			String strEnergyVal = "";
			// NaN values are written as empty cells.
			if (!Double.isNaN(energyVal)) {
				strEnergyVal    = Double.toString(energyVal);
			}

			double cycleVal = node.getMeasurementValue(StatModel.FIELD_CYCLE);
			String strCycleVal = "";
			if (!Double.isNaN(cycleVal)) {
				strCycleVal    = Double.toString(cycleVal);
			}
			
			line = label + separator + strCycleVal;

			if (!runtimeOnly) {
				line += separator + strEnergyVal;
			}
			
			file.println(line);
		}

		file.close();
	}
	
	
	// Writes two header lines, then one "--beginopts <function> <options> --endopts" line per function
	private void writeToCSTCMDFile( StatModelIterator iterator, 
			String fileName,
			int numItems) throws FileNotFoundException {

		final String separator = " ";
		String line = "";
		PrintWriter file = new PrintWriter(fileName);

		line = "#Texas Instruments, Inc. Function Profiler Generated file"; 
		file.println(line);
		
		line = "#Format Version 0.02"; 
		file.println(line);
		
		int written = 0;
		while (iterator.hasNext()) {
			Node node = iterator.next();

			String label = null;

			label = node.getLongOrShortName();

			if (label == null) {
				continue;
			}
			
			line = "--beginopts" + separator;
			line += label + separator;
			line += "--opt_level=1" + separator;
			line += "--opt_for_speed=1" + separator;
			line += "--endopts"; 
			
			file.println(line);
			written++;
			
			// numItems of 0 or less means no limit. Skipped nodes do not count toward the limit.
			if (numItems > 0 && written >= numItems) {
				break;		// Written enough items
			}
		}

		file.close();
	}
	

	public void setEngineeringLevel(int level) {
		Activator.engineeringLevel = level;
	}
}
