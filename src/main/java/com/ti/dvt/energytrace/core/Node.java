package com.ti.dvt.energytrace.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A node of the profile tree: a name, an optional long name, children, and measurements by field
 * (see StatModel.FIELD_*) with the reference measurements they are compared against. It is a bean
 * so that StatModel can be stored and loaded as XML.
 */
public class Node
{
	String name = null;
	String longName = null;
	Node parent = null;
	ArrayList<Node> children = new ArrayList<Node>();
	HashMap<String, Double> measurements = new HashMap<String, Double>();
	HashMap<String, Double> refMeasurements = new HashMap<String, Double>();

	public Node()
	{
		// call default constructor for XML serialization
	}

	public Node(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLongName()
	{
		return longName;
	}

	public void setLongName(String longName)
	{
		this.longName = longName;
	}

	public String getLongOrShortName()
	{
		return longName != null ? longName : name;
	}

	/**
	 * @return the names from the top-level node down to this one, joined by dots (the root alone
	 *         gives its own name).
	 */
	public String constructLongDotName()
	{
		if (parent != null && parent.parent != null)
			return parent.constructLongDotName() + "." + getLongOrShortName();
		return getLongOrShortName();
	}

	public Node getParent()
	{
		return parent;
	}

	public void setParent(Node parent)
	{
		this.parent = parent;
	}

	public int getLevel()
	{
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	public Collection<Node> getChildren()
	{
		return children;
	}

	public void setChildren(Collection<Node> children)
	{
		this.children = new ArrayList<Node>();
		for (Node child : children)
			addChild(child);
	}

	public Node addChild(Node child)
	{
		child.parent = this;
		children.add(child);
		return child;
	}

	/**
	 * Depth first: a child and its subtree come before the next child when searchAll is set.
	 */
	public Node findChild(String name, boolean searchAll)
	{
		for (Node child : children)
		{
			if (child.name.equals(name))
				return child;
			if (searchAll)
			{
				Node found = child.findChild(name, true);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public Node clone(boolean deep)
	{
		Node newNode = new Node(name);
		copyTo(newNode, deep);
		return newNode;
	}

	public void copyTo(Node node, boolean deep)
	{
		node.longName = longName;
		node.measurements = new HashMap<String, Double>(measurements);
		node.refMeasurements = new HashMap<String, Double>(refMeasurements);
		if (deep)
		{
			for (Node child : children)
				node.addChild(child.clone(true));
		}
	}

	/**
	 * Adds, without measurements, every node of the other tree that this tree lacks.
	 */
	public void cloneStructure(Node other)
	{
		for (Node otherChild : other.children)
		{
			Node child = findChild(otherChild.name, false);
			if (child == null)
			{
				child = addChild(otherChild.clone(false));
				child.measurements.clear();
				child.refMeasurements.clear();
			}
			child.cloneStructure(otherChild);
		}
	}

	/**
	 * Sets diff to this node's measurements minus the other's (a missing value counts as 0) and
	 * keeps the other's measurements as this node's reference.
	 */
	public void diffMeasurements(Node other, Node diff, boolean deep)
	{
		Set<String> fields = new HashSet<String>(measurements.keySet());
		fields.addAll(other.measurements.keySet());
		diff.measurements.clear();
		for (String field : fields)
			diff.measurements.put(field, valueOrZero(measurements, field) - valueOrZero(other.measurements, field));
		refMeasurements = new HashMap<String, Double>(other.measurements);
		diff.refMeasurements = new HashMap<String, Double>(other.measurements);

		if (deep)
		{
			for (Node child : children)
			{
				Node otherChild = other.findChild(child.name, false);
				Node diffChild = diff.findChild(child.name, false);
				if (otherChild != null && diffChild != null)
					child.diffMeasurements(otherChild, diffChild, true);
			}
		}
	}

	static double valueOrZero(HashMap<String, Double> values, String field)
	{
		Double value = values.get(field);
		return value != null ? value : 0;
	}

	public void resetRefMeasurements(boolean deep)
	{
		refMeasurements.clear();
		if (deep)
		{
			for (Node child : children)
				child.resetRefMeasurements(true);
		}
	}

	public HashMap<String, Double> getMeasurements()
	{
		return measurements;
	}

	public void setMeasurements(HashMap<String, Double> measurements)
	{
		this.measurements = measurements;
	}

	public HashMap<String, Double> getRefMeasurements()
	{
		return refMeasurements;
	}

	public void setRefMeasurements(HashMap<String, Double> refMeasurements)
	{
		this.refMeasurements = refMeasurements;
	}

	/**
	 * @return the value, or NaN when the field has none.
	 */
	public double getMeasurementValue(String field)
	{
		Double value = measurements.get(field);
		return value != null ? value : Double.NaN;
	}

	public double getRefMeasurementValue(String field)
	{
		Double value = refMeasurements.get(field);
		return value != null ? value : Double.NaN;
	}

	public void setMeasurementValue(String field, double value)
	{
		measurements.put(field, value);
	}

	public void addMeasurementValue(String field, double delta)
	{
		measurements.put(field, valueOrZero(measurements, field) + delta);
	}

	/**
	 * Derives the mean power (mW) from the energy (nJ) over the runtime (ns).
	 */
	public void refreshMeasurementValue()
	{
		double energy = getMeasurementValue(StatModel.FIELD_ENERGY);
		double time = getMeasurementValue(StatModel.FIELD_CYCLE);
		if (time > 0 && !Double.isNaN(energy))
			measurements.put(StatModel.FIELD_POWER, energy / time * 1E03);
	}
}
