/*
 * Holds a measurement tree under a root Node, together with host and target stop watches, a
 * Properties bag and a file name, and saves or restores the whole model as java.beans XML. The
 * typed Node subclasses copy their extra fields in clone before handing the rest to copyTo. A
 * selected current node is what findNode falls back on when it gets no start node, and selection
 * events go to the registered listeners in order. compareTo builds a third model from two, and
 * load checks a file with a SAX pass before letting XMLDecoder run it.
 */
package com.ti.dvt.energytrace.core;

import com.ti.dvt.energytrace.Activator;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StatModel
{		
	public static class	FuncNode extends Node
	{
		String fileName;
		/**
		 * The three line fields stay -1 until a setter runs.
		 */
		long lineNo = -1;
		long startLineNo = -1;
		long endLineNo = -1;
		
		public FuncNode()
		{
			// call default constructor for XML serialization
		}
		
		public FuncNode(String name)
		{
			super(name);
		}

		/**
		 * Copies its own fields first, then lets copyTo fill the rest, passing deep through
		 * unchanged.
		 */
		public FuncNode clone(boolean deep)
		{
			FuncNode newNode = new FuncNode(name);
			newNode.fileName = fileName;
			newNode.lineNo = lineNo;
			newNode.startLineNo = startLineNo;
			newNode.endLineNo = endLineNo;
			super.copyTo(newNode, deep);
			return newNode;
		}

		public String getFileName()
		{
			return fileName;
		}

		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}

		public long getLineNo()
		{
			return lineNo;
		}
		
		public void setLineNo(long lineNo)
		{
			this.lineNo = lineNo;
		}

		public long getStartLineNo()
		{
			return startLineNo;
		}

		public void setStartLineNo(long startLineNo)
		{
			this.startLineNo = startLineNo;
		}

		public long getEndLineNo()
		{
			return endLineNo;
		}

		public void setEndLineNo(long endLineNo)
		{
			this.endLineNo = endLineNo;
		}
	}
	
	public static class PeripheralNode extends Node
	{
		public PeripheralNode()
		{
			// call default constructor for XML serialization
		}
		
		public PeripheralNode(String name)
		{
			super(name);
		}

		public PeripheralNode clone(boolean deep)
		{
			PeripheralNode newNode = new PeripheralNode(name);
			super.copyTo(newNode, deep);
			return newNode;
		}
	}
	
	public static class ProcessNode extends Node
	{
		public ProcessNode()
		{
			// call default constructor for XML serialization
		}
		
		public ProcessNode(String name)
		{
			super(name);
		}

		public ProcessNode clone(boolean deep)
		{
			ProcessNode newNode = new ProcessNode(name);
			super.copyTo(newNode, deep);
			return newNode;
		}
	}
	
	public static class ProcessorNode extends Node
	{
		public ProcessorNode()
		{
			// call default constructor for XML serialization
		}
		
		public ProcessorNode(String name)
		{
			super(name);
		}

		public ProcessorNode clone(boolean deep)
		{
			ProcessorNode newNode = new ProcessorNode(name);
			super.copyTo(newNode, deep);
			return newNode;
		}
	}
	
	public static class SrcLineNode extends Node
	{
		/**
		 * A source line starts with a null file name and -1 for its line and both addresses until
		 * the setters run.
		 */
		String 	fileName = null;
		long 	lineNo = -1;
		long 	startAddr = -1;
		long 	endAddr = -1;
		
		public SrcLineNode()
		{
			// call default constructor for XML serialization
		}
		
		public SrcLineNode(String name)
		{
			super(name);
		}

		/**
		 * Copies the four location fields itself, then calls copyTo with the new node and the deep
		 * flag, as FuncNode's clone does.
		 */
		public SrcLineNode clone(boolean deep)
		{
			SrcLineNode newNode = new SrcLineNode(name);
			newNode.fileName = fileName;
			newNode.lineNo = lineNo;
			newNode.startAddr = startAddr;
			newNode.endAddr = endAddr;
			super.copyTo(newNode, deep);
			return newNode;
		}
		
		public String getFileName()
		{
			return fileName;
		}

		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}

		public long getLineNo()
		{
			return lineNo;
		}

		public void setLineNo(long lineNo)
		{
			this.lineNo = lineNo;
		}

		public long getStartAddr()
		{
			return startAddr;
		}
		
		public void setStartAddr(long startAddr)
		{
			this.startAddr = startAddr;
		}
		
		public long getEndAddr()
		{
			return endAddr;
		}
		
		public void setEndAddr(long endAddr)
		{
			this.endAddr = endAddr;
		}
	}
	
	public static class StateNode extends Node
	{
		public StateNode()
		{
			// call default constructor for XML serialization
		}
		
		public StateNode(String name)
		{
			super(name);
		}

		public StateNode clone(boolean deep)
		{
			StateNode newNode = new StateNode(name);
			super.copyTo(newNode, deep);
			return newNode;
		}
	}
	
	public static class SystemNode extends Node
	{
		public SystemNode()
		{
			// call default constructor for XML serialization
		}
		
		public SystemNode(String name)
		{
			super(name);
		}

		public SystemNode clone(boolean deep)
		{
			SystemNode newNode = new SystemNode(name);
			super.copyTo(newNode, deep);
			return newNode;
		}
	}
	
	public static class ThreadNode extends Node
	{
		public ThreadNode()
		{
			// call default constructor for XML serialization
		}
		
		public ThreadNode(String name)
		{
			super(name);
		}

		public ThreadNode clone(boolean deep)
		{
			ThreadNode newNode = new ThreadNode(name);
			super.copyTo(newNode, deep);
			return newNode;
		}
	}

	/**
	 * These are public static and not final, so any code can reassign them, and the change is seen
	 * by every model.
	 */
	public static String FIELD_CYCLE	 = "Cycle";
	public static String FIELD_ENERGY	 = "Energy";
	public static String FIELD_CURRENT   = "Current";
	public static String FIELD_VOLTAGE   = "Voltage";
	public static String FIELD_POWER     = "Power";
	
	public static String SYM_VOLTAGE   = "V";
	public static String SYM_CURRENT   = "I";
	public static String SYM_POWER     = "P";
	public static String SYM_ENERGY    = "E";
	
	/**
	 * Null until setName or setNameByHostTime runs; the name-taking constructor sets only the
	 * root's name, not this field.
	 */
	String name = null;
	Node root;
	/**
	 * Both stop watches start at zero. Host times come from System.currentTimeMillis, while target
	 * times are set on the object that getTargetStopWatch returns or that setTargetStopWatch
	 * installs.
	 */
	StopWatch hostStopWatch = new StopWatch();
	StopWatch targetStopWatch = new StopWatch();
	String filename = null;
	
	/**
	 * Inner rather than static, so each event is tied to the model that built it in
	 * fireSelectionEvent.
	 */
	public class NodeSelectionEvent
	{
		public Object	source;
		public Node		node;
		
		public NodeSelectionEvent(Object source, Node node)
		{
			this.source = source;
			this.node = node;
		}
	}

	public interface NodeSelectionListener
	{
		void nodeSelected(NodeSelectionEvent evt);
	}
	
	ArrayList<NodeSelectionListener> nodeSelectionListeners = new ArrayList<NodeSelectionListener>();
	
	/**
	 * contains is checked first, so adding the same listener twice still gives one call per event.
	 */
	public void addNodeSelectionListener(NodeSelectionListener listener)
	{
		if (nodeSelectionListeners.contains(listener))
			return;
		
		nodeSelectionListeners.add(listener);
	}
	
	public void removeNodeSelectionListener(NodeSelectionListener listener)
	{
		nodeSelectionListeners.remove(listener);
	}
	
	/**
	 * The search starts from the root with searchAll set, not from the current node, and whatever
	 * findNode returns is forwarded.
	 */
	public void fireSelectionEvent(Object source, String nodeName)
	{
		Node node = findNode(getRoot(), nodeName, true);
		fireSelectionEvent(source, node);
	}
	
	public void fireSelectionEvent(Object source, Node node)
	{
		NodeSelectionEvent event = new NodeSelectionEvent(source, node);
		// The isLoggable guard skips building the message when INFO is off, and a null node is
		// logged as the text null.
		if (Activator.getLogger().isLoggable(Level.INFO))
			Activator.getLogger().log(Level.INFO, "Node selected: " + (node != null ? node.getName() : "null"));
		
		// Listeners run in the order they were added, on the calling thread, and an exception from
		// one stops the rest.
		for (NodeSelectionListener listener : nodeSelectionListeners)
		{
			listener.nodeSelected(event);
		}
	}
	
	public StatModel()
	{
		// Call default constructor for XML serialization
	}
	
	public StatModel(String name)
	{
		// Only the root gets the name here, so name stays null.
		setRoot(new Node(name));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setRoot(Node node)
	{
		this.root = node;
	}
	
	public Node getRoot()
	{
		return root;
	}
	
	public String getFilename()
	{
		return filename;
	}
	
	public void setFilename(String fileName)
	{
		this.filename = fileName;
	}
	
	public StopWatch getTargetStopWatch()
	{
		return targetStopWatch;
	}

	public void setTargetStopWatch(StopWatch stopWatch)
	{
		this.targetStopWatch = stopWatch;
	}

	public StopWatch getHostStopWatch()
	{
		return hostStopWatch;
	}

	public void setHostStartTimeToCurrent()
	{
		// Wall-clock milliseconds since the epoch, which is the unit StopWatch expects.
		this.hostStopWatch.setStart(System.currentTimeMillis());
	}

	public void setHostEndTimeToCurrent()
	{
		this.hostStopWatch.setEnd(System.currentTimeMillis());
	}

	/**
	 * DateFormat.getInstance gives a short date and time in the default locale. Before
	 * setHostStartTimeToCurrent runs, start is 0 and formats as the epoch.
	 */
	public String getHostStartTimeString()
	{
		Date date = new Date(hostStopWatch.getStart());
		DateFormat formatter = DateFormat.getInstance();
		String strDate = formatter.format(date);
		return strDate;
	}

	/**
	 * Builds the root's name, then _D unless energy-only mode is on, then _ and the host start
	 * time as yyyy_MM_dd_HHmmss. For a root named Run with the mode off this gives Run_D_ followed
	 * by the timestamp. The result is also kept as the model's name; only the key's presence is
	 * tested.
	 */
	public String setNameByHostTime()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		this.name = root.name;
		if (properties.get(Property_EnergyOnlyMode) == null)
		{
			this.name += "_";
			this.name += "D";
		}
		this.name += "_";
		this.name += formatter.format(hostStopWatch.getStart());
		return this.name;
	}
	
	Node currentNode = null;
	
	public Node getCurrentNode()
	{
		return currentNode;
	}

	public void selectCurrentNode(Node currentNode)
	{
		this.currentNode = currentNode;
	}

	/**
	 * Fallback for findNode: the selected node if there is one, else the root.
	 */
	Node getDefaultNode()
	{
		if (currentNode != null)
			return currentNode;
		return root;
	}
	
	public Node findNode(Node startNode, String name, boolean searchAll)
	{
		/*
		 * If startNode is null; use current node as starting point.
		 */
		if (startNode == null)
			startNode = getDefaultNode();
		
		// Only the start node itself is compared here; everything below it is left to findChild.
		if (startNode.name.equals(name))
			return startNode;
		
		return startNode.findChild(name, searchAll);
	}

	public static class StopWatch
	{
		long start = 0;		// Elapsed time since epoch in mSec.
		long end = 0;
		/**
		 * Set by compareTo to the other model's target elapsed time and cleared by resetReference;
		 * reset leaves it alone.
		 */
		long compareElapsedTime = 0;
		
		public void reset()
		{
			start = 0;
			end = 0;
		}
		
		public void setStart(long time)
		{
			start = time;
		}

		public long getStart()
		{
			return start;
		}

		public void setEnd(long time)
		{
			end = time;
		}

		public long getEnd()
		{
			return end;
		}

		/**
		 * A plain difference: start 1000 and end 1600 give 600. With end still 0 after a start,
		 * the result is minus the start.
		 */
		public long getElapsedTime()
		{
			return end - start;
		}

		public long getCompareElapsedTime()
		{
			return compareElapsedTime;
		}		
	}
	
	/**
	 * Calls cloneStructure on each root with the other root as argument, then deep-clones this
	 * root into the new model and calls diffMeasurements with the new root as third argument.
	 * These calls act on this model's and other's roots directly. The other's target elapsed time
	 * is stored in this model's stop watch, not in the returned one. Models named A and B give a
	 * result named A-B.
	 */
	public StatModel compareTo(StatModel other)
	{
		StatModel diff = new StatModel(root.name);
		diff.setName(name + "-" + other.name);
		root.cloneStructure(other.root);
		other.root.cloneStructure(root);
		diff.setRoot(root.clone(true));
		root.diffMeasurements(other.root, diff.root, true);
		targetStopWatch.compareElapsedTime = other.getTargetStopWatch().getElapsedTime();
		return diff;
	}
	
	/**
	 * Undoes the reference side of compareTo: calls resetRefMeasurements on the root and sets the
	 * stored elapsed time back to 0.
	 */
	public void resetReference()
	{
		root.resetRefMeasurements(true);
		targetStopWatch.compareElapsedTime = 0;
	}
	
	/**
	 * XMLEncoder writes only properties that have both a getter and a setter, so the host stop
	 * watch, which has no setter, and the current node are not written. Encoding errors go to
	 * exceptionHandler rather than being thrown.
	 */
	public void store(String filename, ExceptionListener exceptionHandler) throws FileNotFoundException
	{
		XMLEncoder encoder = null;
	     
        try
        {
            encoder = new XMLEncoder(
                          new BufferedOutputStream(
                              new FileOutputStream(filename)));
            encoder.setExceptionListener(exceptionHandler);
            encoder.writeObject(this);
            
            // Recorded only once writeObject returns. A FileNotFoundException from opening the
            // file skips it and propagates to the caller.
            setFilename(filename);
        }
        finally
        {
            if (encoder != null)
            {
                // close flushes the buffered stream and ends the XML document, and it runs even
                // when writing fails.
                encoder.close();
            }
        }
	}
	
	public static StatModel load(String filename, ExceptionListener exceptionHandler) throws FileNotFoundException
	{
		Object result = null;
		
		// A file that is refused here gives null, with the reason already passed to
		// exceptionHandler.
		if (!isStoredModel(filename, exceptionHandler))
			return null;
		
        XMLDecoder decoder = null;
        
        try
        {
            decoder = new XMLDecoder(
                          new BufferedInputStream(
                              new FileInputStream(filename)));
            decoder.setExceptionListener(exceptionHandler);

            result = decoder.readObject();
        }
        finally
        {
            if (decoder != null)
            {
                decoder.close();
            }
        }
        
        // Anything other than a StatModel at the top of the file gives null.
        if (result != null && result instanceof StatModel)
        {
        	((StatModel)result).setFilename(filename);
        	return (StatModel)result;
        }
        return null;
	}
	
	/**
	 * The decoder creates every class and calls every method that a file names, so a file is
	 * decoded only when it names no more than store writes: the model's own classes, its
	 * properties and the add and put of its lists and maps.
	 */
	static boolean isStoredModel(String filename, ExceptionListener exceptionHandler) throws FileNotFoundException
	{
		try (FileInputStream in = new FileInputStream(filename))
		{
			SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler()
			{
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
				{
					String type = attributes.getValue("class");
					String method = attributes.getValue("method");
					// Refuses the first element that fails any test: a tag outside
					// STORED_ELEMENTS, a class attribute naming anything but the decoder or a
					// class in this package, a method other than add or put, a property named
					// class, or any field attribute. For example, <object class="java.util.Date">
					// is refused. Throwing here stops the parse and lands in the catch below.
					if (!STORED_ELEMENTS.contains(qName)
						|| (type != null && !type.equals("java.beans.XMLDecoder") && !type.startsWith(StatModel.class.getPackageName() + "."))
						|| (method != null && !method.equals("add") && !method.equals("put"))
						|| "class".equals(attributes.getValue("property")) || attributes.getValue("field") != null)
						throw new SAXException("Not a stored model: <" + qName + "> in " + filename);
				}
			});
			// Reached only when every element passed.
			return true;
		}
		catch (FileNotFoundException e)
		{
			// A missing file is rethrown, as the signature declares, so load's caller sees it
			// instead of the listener.
			throw e;
		}
		catch (Exception e)
		{
			// Parser setup errors, malformed XML and refused elements all go to the listener and
			// count as not a model.
			exceptionHandler.exceptionThrown(e);
			return false;
		}
	}
	
	/**
	 * Tags such as array, char, float or class are absent, so a file that uses them is refused.
	 */
	static final List<String> STORED_ELEMENTS = List.of("java", "object", "void", "string", "boolean", "int", "long", "double", "null");
	
	public static class StatModelExceptionListener implements ExceptionListener
	{

		@Override
		public void exceptionThrown(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public static String Property_EnergyOnlyMode = "EnergyOnly";
	Properties properties = new Properties();
	
	public Properties getProperties()
	{
		return properties;
	}

	/**
	 * Replaces the bag by reference, so later setEnergyOnlyMode calls change the caller's object.
	 */
	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}

	/**
	 * Stores Boolean true, but only the presence of the key matters to isEnergyOnlyMode and
	 * setNameByHostTime.
	 */
	public void setEnergyOnlyMode(boolean flag)
	{
		if (flag)
			properties.put(Property_EnergyOnlyMode, true);
		else
			properties.remove(Property_EnergyOnlyMode);
	}
	
	public boolean isEnergyOnlyMode()
	{
		if (properties.get(Property_EnergyOnlyMode) != null) 
			return true;
		return false;
	}
	
}
