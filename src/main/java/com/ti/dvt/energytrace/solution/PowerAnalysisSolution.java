package com.ti.dvt.energytrace.solution;

import com.ti.dvt.datamodel.ui.Graph;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.uia.Transport;
import com.ti.dvt.uia.dp.UIALogSource;
import com.ti.uia.host.core.Session;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * The capture data path: a UIA session with one endpoint whose events come through the
 * EnergyTrace Transport, the log source that decodes them, and the analyzer that builds the
 * profile and feeds the state, power and energy graphs.
 */
public class PowerAnalysisSolution
{
	public static final String LOGGER_NAME = "ti.energytrace.LoggerEnergyTrace";
	public static final String DEFAULT_ENDPOINT_NAME = "EnergyTrace";

	/**
	 * Runs the data path: run() starts a new capture, stop() lets the source finish, reconfigure()
	 * rebuilds the session from the source's configuration.
	 */
	public class Solution
	{
		public void run()
		{
			dpPowerAnalyzer.reset();
			dpUiaSource.start();
		}

		public void stop()
		{
			dpUiaSource.stop();
		}

		public void reconfigure()
		{
			dpUiaSource.createEngine();
		}
	}

	public Solution solution = null;
	public UIALogSource dpUiaSource = null;
	public MSPPowerAnalyzer dpPowerAnalyzer = null;
	public Graph stateGraph = new Graph("State");
	public Graph powerGraph = new Graph("Power");
	public Graph energyGraph = new Graph("Energy");

	/**
	 * @return the folder of the predefined target configurations shipped with the plug-in
	 */
	public static String getPath()
	{
		try {
			return new File(FileLocator.toFileURL(Activator.getDefault().getBundle().getEntry("ccxml")).getPath()).getAbsolutePath();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void showView(String id, IWorkbenchWindow window)
	{
		try {
			window.getActivePage().showView(id);
		} catch (PartInitException e) {
			Activator.getLogger().log(Level.WARNING, "Cannot show view " + id, e);
		}
	}

	/**
	 * @param endpointName the CPU to capture from; null for the default endpoint
	 */
	public void load(String endpointName)
	{
		Session.Config config = new Session.Config();
		config.getEndpoints().add(new Session.Config.Endpoint(endpointName != null ? endpointName : DEFAULT_ENDPOINT_NAME, LOGGER_NAME));
		config.setEventTransport(new Transport(config));

		dpUiaSource = new UIALogSource(config);
		dpUiaSource.createEngine();
		dpPowerAnalyzer = new MSPPowerAnalyzer(stateGraph, powerGraph, energyGraph);
		dpUiaSource.addRecordListener(dpPowerAnalyzer);
		solution = new Solution();
	}

	public boolean isLoaded()
	{
		return solution != null;
	}

	public void close()
	{
		if (dpUiaSource != null) {
			dpUiaSource.shutdownEngine();
		}
		solution = null;
		dpUiaSource = null;
		dpPowerAnalyzer = null;
	}

	public void setStateGraphXRangeSpan(double span)
	{
		stateGraph.setXRangeSpan(span);
	}

	public void setPowerGraphXRangeSpan(double span)
	{
		powerGraph.setXRangeSpan(span);
	}

	public void setEnergyGraphXRangeSpan(double span)
	{
		energyGraph.setXRangeSpan(span);
	}

	/**
	 * Applies the configured filter to the power graph.
	 */
	public void setPowerGraphProperties()
	{
		String filter = Activator.getDefault().getConfig().getFilterName();
		powerGraph.setProperty("Filter", filter != null ? filter : "None");
	}

	public StatModel getStatModel()
	{
		return dpPowerAnalyzer != null ? dpPowerAnalyzer.getModel() : null;
	}
}
