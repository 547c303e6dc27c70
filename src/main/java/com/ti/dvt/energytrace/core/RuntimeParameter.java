package com.ti.dvt.energytrace.core;

import com.ti.dvt.energytrace.af.PowerActivity;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The values a capture runs with: the ones the preference page stores (under the same keys), the
 * mode and no-debugger flag set at run time, and the Dashboard's capture length.
 */
public class RuntimeParameter
{
	public enum EnumMode
	{
		Analog("EnergyTrace"),
		Analog_PC("EnergyTrace+"),
		Analog_PC_PERIF("EnergyTrace++");

		String strId;

		EnumMode(String strId)
		{
			this.strId = strId;
		}

		public String getStrId()
		{
			return strId;
		}

		public String getTradeMarkName()
		{
			return strId + "\u2122";
		}

		public static EnumMode fromStrId(String strId)
		{
			for (EnumMode mode : values())
			{
				if (mode.strId.equals(strId))
					return mode;
			}
			return Analog;
		}
	}

	public enum EnumTargetConnection
	{
		USB1, USB2, USB3, XDS_ET
	}

	public enum EnumTargetDevice
	{
		MSP430, MSP432
	}

	/**
	 * Capacity in mAh, voltage in V, peak currents in mA, lifetime in days; NaN when unknown.
	 */
	public static class Battery
	{
		String name;
		double capacity;
		double voltage;
		double peakCurrentContinuous = Double.NaN;
		double peakCurrentPulse = Double.NaN;
		double lifetime = Double.NaN;

		public Battery(String name, double capacity, double voltage)
		{
			this.name = name;
			this.capacity = capacity;
			this.voltage = voltage;
		}

		public String getName()
		{
			return name;
		}

		public double getCapacity()
		{
			return capacity;
		}

		public double getVoltage()
		{
			return voltage;
		}

		public double getPeakCurrentContinuous()
		{
			return peakCurrentContinuous;
		}

		public double getPeakCurrentPulse()
		{
			return peakCurrentPulse;
		}

		public double getLifetime()
		{
			return lifetime;
		}
	}

	IPreferenceStore store;
	EnumMode mode = null;			// Set at run time; until then the stored mode
	boolean noDebugger = false;
	String filterName = null;

	public RuntimeParameter(IPreferenceStore store)
	{
		this.store = store;
		store.setDefault("FreeRunning", true);
	}

	public boolean isAutoStart()
	{
		return store.getBoolean("AutoStart");
	}

	public EnumMode getMode()
	{
		if (mode != null)
			return mode;
		return EnumMode.fromStrId(store.getString("Mode"));
	}

	public void setMode(EnumMode mode)
	{
		this.mode = mode;
	}

	public boolean isModeAnalog()
	{
		return getMode() == EnumMode.Analog;
	}

	/**
	 * The debugger runs the target freely (no halts) unless the setting "FreeRunning" says no.
	 */
	public boolean isFreeRunning()
	{
		return store.getBoolean("FreeRunning");
	}

	public boolean isNoDebugger()
	{
		return noDebugger;
	}

	public void setNoDebugger(boolean noDebugger)
	{
		this.noDebugger = noDebugger;
	}

	public void setFilterName(String filterName)
	{
		this.filterName = filterName;
	}

	public String getFilterName()
	{
		return filterName;
	}

	/**
	 * Cell values as stored by the preference page; a predefined cell's values are stored when it
	 * is chosen.
	 */
	public Battery getBattery()
	{
		Battery battery = new Battery(store.getString("CellType"), getDouble("CellCapacity"), getDouble("CellVoltage"));
		battery.peakCurrentContinuous = getDouble("CellPeakCurrentContinuous");
		battery.peakCurrentPulse = getDouble("CellPeakCurrentPulse");
		battery.lifetime = getDouble("CellLifetime");
		return battery;
	}

	/**
	 * @return the stored integer value, or null when the key is not set.
	 */
	public Integer getRuntimePropertyIntValue(String key)
	{
		if (!store.contains(key))
			return null;
		return store.getInt(key);
	}

	/**
	 * @return the capture length in ms chosen in the Dashboard; 0 or less captures until stopped.
	 */
	public int getCaptureLength()
	{
		return PowerActivity.getDefault().getCapPeriod();
	}

	public boolean isInfiniteCapture()
	{
		return getCaptureLength() <= 0;
	}

	public EnumTargetConnection getTargetConnection()
	{
		return EnumTargetConnection.valueOf(store.getString("TargetConnection"));
	}

	public EnumTargetDevice getTargetDevice()
	{
		return EnumTargetDevice.valueOf(store.getString("TargetDevice"));
	}

	/**
	 * @return the target voltage in mV, or null when none is set.
	 */
	public Double getTargetVoltage()
	{
		double value = getDouble("TargetVoltage");
		return Double.isNaN(value) ? null : value;
	}

	double getDouble(String key)
	{
		String value = store.getString(key);
		if (value == null || value.isEmpty())
			return Double.NaN;
		return Double.parseDouble(value);
	}
}
