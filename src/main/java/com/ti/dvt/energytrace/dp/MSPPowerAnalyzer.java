package com.ti.dvt.energytrace.dp;

import com.ti.debug.engine.Pod;
import com.ti.dvt.datamodel.ui.Graph;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.uia.datamanagement.UIABuffer;
import com.ti.dvt.uia.dp.UIALogSource;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EventRecord;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Stack;

/**
 * Turns the pod's samples into the profile (StatModel) and the graphs. A sample's arguments are
 * {time (us), current (nA), voltage (mV)} and, with the SVIE header, {state, program counter,
 * peripheral bit mask}; a sample's values hold from the previous sample to its own time. Units in
 * the model: energy in nJ, runtime ("Cycle") in ns, power in mW, current in mA, voltage in V,
 * battery life in days; the target stopwatch runs in ns.
 */
public class MSPPowerAnalyzer implements UIALogSource.IRecordListener
{
	public enum ETHeaderType
	{
		IVE,		// Current, voltage, energy
		SVIE,		// State, voltage, current, energy
	}

	public static final String ROOT_NAME = "EnergyTrace";
	public static final String FIELD_BATTERY_LIFE = "BatteryLife";
	static final String[] STATES = { "AM", "LPM0", "LPM1", "LPM2", "LPM3", "LPM4" };
	static final String[] PERIPHERALS = { "TimerA", "TimerB", "eUSCI_A", "eUSCI_B", "ADC", "COMP", "REF", "RTC",
			"DMA", "CRC", "AES", "MPY", "LCD", "USB", "DAC", "GPIO" };

	/**
	 * The raw records of a capture.
	 */
	public class LogBuffer
	{
		UIABuffer buffer;

		LogBuffer(UIABuffer buffer)
		{
			this.buffer = buffer;
		}

		public UIABuffer getBuffer()
		{
			return buffer;
		}
	}

	/**
	 * One profile being built from samples.
	 */
	class Profile
	{
		StatModel model = new StatModel(ROOT_NAME);
		Node system = model.getRoot().addChild(new StatModel.SystemNode("System"));
		long firstTime = -1;
		long lastTime;
		double sumCurrent;		// nA * us
		double sumVoltage;		// mV * us
		double sumEnergy;		// nJ
		LinkedList<Double> powerWindow = new LinkedList<Double>();

		Profile()
		{
			model.setEnergyOnlyMode(headerType == ETHeaderType.IVE);
		}

		/**
		 * @return whether the sample belongs to the profile (a reprocessed sample always did)
		 */
		boolean add(long[] args, boolean live)
		{
			long time = args[0] & 0xFFFFFFFFL;
			if (firstTime < 0) {
				firstTime = time;
				lastTime = time;
				model.getTargetStopWatch().setStart(time * 1000);
				model.getTargetStopWatch().setEnd(time * 1000);
				return true;
			}
			if (time <= lastTime || (live && capturePeriod > 0 && time - firstTime > capturePeriod)) {
				return false;
			}
			double dt = time - lastTime;
			lastTime = time;
			double current = args[1] & 0xFFFFFFFFL;
			double voltage = args[2] & 0xFFFFFFFFL;
			double energy = voltage * current * dt * 1E-09;
			double runtime = dt * 1000;
			double elapsed = time - firstTime;

			sumCurrent += current * dt;
			sumVoltage += voltage * dt;
			sumEnergy += energy;
			addMeasurements(system, energy, runtime);
			double meanCurrent = sumCurrent / elapsed * 1E-06;
			system.setMeasurementValue(StatModel.FIELD_CURRENT, meanCurrent);
			system.setMeasurementValue(StatModel.FIELD_VOLTAGE, sumVoltage / elapsed * 1E-03);
			if (battery != null && battery.getCapacity() > 0 && meanCurrent > 0) {
				system.setMeasurementValue(FIELD_BATTERY_LIFE, battery.getCapacity() / meanCurrent / 24);
			}
			model.getTargetStopWatch().setEnd(time * 1000);

			int state = -1;
			if (headerType == ETHeaderType.SVIE && args.length >= 5) {
				state = (int) args[3];
				Node cpu = child(model.getRoot(), "CPU", Node.class);
				Node stateNode = child(cpu, state >= 0 && state < STATES.length ? STATES[state] : "S" + state, StatModel.StateNode.class);
				addMeasurements(stateNode, energy, runtime);
				if (state == 0) {
					long pc = args[4] & 0xFFFFFFFFL;
					String function = endpoint != null ? endpoint.lookupFunction(pc) : null;
					if (function == null) {
						function = String.format("0x%X", pc);
					}
					addMeasurements(child(stateNode, function, StatModel.FuncNode.class), energy, runtime);
				}
				if (args.length >= 6 && args[5] != 0) {
					Node perif = child(model.getRoot(), "PERIF", StatModel.PeripheralNode.class);
					for (int bit = 0; bit < PERIPHERALS.length; bit++) {
						if ((args[5] & (1 << bit)) != 0) {
							addMeasurements(child(perif, PERIPHERALS[bit], StatModel.PeripheralNode.class), energy, runtime);
						}
					}
				}
			}

			if (live) {
				double x = time * 1000;
				powerWindow.add(voltage * current * 1E-09);
				if (powerWindow.size() > averagingPeriod) {
					powerWindow.removeFirst();
				}
				double sum = 0;
				for (double power : powerWindow) {
					sum += power;
				}
				powerGraph.addPoint(x, sum / powerWindow.size());
				energyGraph.addPoint(x, sumEnergy);
				if (state >= 0) {
					stateGraph.addPoint(x, state);
				}
			}
			return true;
		}

		void addMeasurements(Node node, double energy, double runtime)
		{
			node.addMeasurementValue(StatModel.FIELD_ENERGY, energy);
			node.addMeasurementValue(StatModel.FIELD_CYCLE, runtime);
		}

		Node child(Node parent, String name, Class<? extends Node> type)
		{
			Node node = parent.findChild(name, false);
			if (node == null) {
				try {
					node = parent.addChild(type.getConstructor(String.class).newInstance(name));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			return node;
		}
	}

	ETHeaderType headerType = ETHeaderType.IVE;
	RuntimeParameter.Battery battery = null;
	int averagingPeriod = 10;			// Samples averaged in a point of the power graph
	long capturePeriod = 0;				// us; 0 or less: no limit
	Stack<String> errors = new Stack<String>();
	Endpoint endpoint = null;			// Resolves code addresses to function names
	Graph stateGraph;
	Graph powerGraph;
	Graph energyGraph;
	Profile profile;
	LogBuffer localBuffer = new LogBuffer(new UIABuffer());
	LogBuffer refBuffer = null;
	String refName = null;

	public MSPPowerAnalyzer(Graph stateGraph, Graph powerGraph, Graph energyGraph)
	{
		this.stateGraph = stateGraph;
		this.powerGraph = powerGraph;
		this.energyGraph = energyGraph;
		profile = new Profile();
	}

	public static boolean hasJStateReg()
	{
		return Pod.getInstance().hasStates();
	}

	/**
	 * @return 0 when the device has no JState register (no state data)
	 */
	public static int getJStateVersion()
	{
		return hasJStateReg() ? 1 : 0;
	}

	public boolean hasPeripheral()
	{
		return Pod.getInstance().hasPeripherals();
	}

	public void setHeaderType(ETHeaderType headerType)
	{
		this.headerType = headerType;
		profile.model.setEnergyOnlyMode(headerType == ETHeaderType.IVE);
	}

	public void setBattery(RuntimeParameter.Battery battery)
	{
		this.battery = battery;
	}

	public void setAveragingPeriod(int samples)
	{
		this.averagingPeriod = Math.max(1, samples);
	}

	/**
	 * @param period capture length in us; samples later than that after the first are ignored
	 */
	public void setCapturePeriod(int period)
	{
		this.capturePeriod = period;
	}

	public Stack<String> getErrors()
	{
		return errors;
	}

	public StatModel getModel()
	{
		return profile.model;
	}

	/**
	 * Starts a new capture: new model, empty raw buffer and graphs.
	 */
	synchronized public void reset()
	{
		profile = new Profile();
		localBuffer.getBuffer().clear();
		stateGraph.clear();
		powerGraph.clear();
		energyGraph.clear();
		errors.clear();
	}

	@Override
	synchronized public void onRecord(EventRecord record, Endpoint endpoint)
	{
		if (record.args == null || record.args.length < 3) {
			errors.push("Unexpected EnergyTrace record (event " + record.eventID + ")");
			return;
		}
		this.endpoint = endpoint;
		if (profile.add(record.args, true)) {
			localBuffer.getBuffer().add(record);		// The raw data holds the capture only
		}
	}

	@Override
	public void onError(String message)
	{
		errors.push(message);
	}

	/**
	 * Builds the model again from the raw buffer of the capture, with the reference buffer, if
	 * loaded, as its reference.
	 */
	synchronized public void reprocess()
	{
		profile = new Profile();
		for (EventRecord record : localBuffer.getBuffer().getRecords()) {
			profile.add(record.args, false);
		}
		if (refBuffer != null) {
			Profile ref = new Profile();
			ref.model.setName(refName);
			for (EventRecord record : refBuffer.getBuffer().getRecords()) {
				ref.add(record.args, false);
			}
			profile.model.compareTo(ref.model);
		}
	}

	public LogBuffer loadRefBufferFrom(String name, String path)
	{
		try {
			refBuffer = new LogBuffer(UIABuffer.load(path));
			refName = name;
		} catch (IOException e) {
			errors.push("Cannot read the raw data " + path + ": " + e.getMessage());
			refBuffer = null;
		}
		return refBuffer;
	}

	/**
	 * @return the file the raw records were written to
	 */
	public String saveLocalBufferTo(String path)
	{
		return localBuffer.getBuffer().save(path);
	}

	public void clearRefBuffer()
	{
		refBuffer = null;
	}

	public boolean isRefBufferLoaded()
	{
		return refBuffer != null;
	}
}
