/*
 * Maps XML result documents, read through Memento, onto the model beans and writes scope beans
 * back into such documents. On the read side, each list reader picks child elements by tag and
 * passes every one to a single-object reader. Scope elements choose their bean class from xsi:type
 * and recurse through their exclusions. Lookups by name or pid fetch XML through the CMDB API,
 * parse it with XMLMemento and reuse the same readers. On the write side, createDoc makes the
 * root, and the import, update and put methods append scope sets and elements numbered through the
 * "array" attribute. Every member is static and no state is shared between calls.
 */
package com.ibm.servicestation.taddm.utils;

import com.collation.platform.model.Guid;
import com.collation.platform.model.GuidFormatException;
import com.collation.proxy.api.client.ApiException;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.DiscoveryProfile;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpNetworkScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;
import com.ibm.servicestation.utils.Memento;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This creates (and/or populates) results.xsd xml documents.
 *
 */
public class ResultsDocHelper implements ITaddmConstants {

    static final String COPYRIGHT = //
            "IBM Confidential\n"+ //
            "Technical Support Appliance Version 2 Release 11 Modification 0\n"+ //
            "(C) Copyright IBM Corp. 2011, 2022";

	/**
	 * @return a new XML Document for results.
	 */
	public static XMLMemento createDoc() {
		// Namespace declarations are written as plain attributes on the "results" root, and
		// callers then add children such as Scope or ComputerSystem beneath it.
		final XMLMemento m = XMLMemento.createWriteRoot("results");
		m.setString("xmlns", "urn:www-collation-com:1.0");
		m.setString("xmlns:coll", "urn:www-collation-com:1.0");
		m.setString("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		m.setString("xmlns:schemaLocation", "urn:www-collation-com:1.0 urn:www-collation-com:1.0/results.xsd");
		return m;
	}

	/**
	 * guid and lastModified come from attributes and the rest from child element text. Missing
	 * codes default to -1 and missing times to 0. runName fills both the display name and the
	 * name, and each scopeElements child is parsed through getScopeElement.
	 */
	public static DiscoveryRun getDiscoveryRun(Memento m) {
		final DiscoveryRun bean = new DiscoveryRun();
		bean.setPid(m.getString("guid", null));
		bean.setLastModified(m.getLong("lastModified", -1));
		bean.setDisplayName(m.getChild("runName", null));
		bean.setName(m.getChild("runName", null));
		bean.setInitiator(m.getChild("initiator", null));
		bean.setRunType(m.getChild("runType", -1));
		bean.setStatus(m.getChild("status", -1));
		bean.setTerminationType(m.getChild("terminationType", -1));
		bean.setServerId(m.getChild("serverId", null));
		bean.setRunId(m.getChild("discoverRunId", null));
		bean.setProfileName(m.getChild("discoveryProfile", null));
		bean.setStartTime(m.getChild("startTime", 0L) );
		bean.setEndTime(m.getChild("endTime", 0L) );
		final Memento[] elems = m.getChildren("scopeElements");
		for (final Memento elem : elems)
			bean.addScopeElement(getScopeElement(elem));
		return bean;
	}
	
	/**
	 * Reads DiscoveryRun children, or ModelObject children when there are none. The result is
	 * null, not an empty list, when neither tag is present.
	 */
	public static List<DiscoveryRun> getDiscoveryRuns(Memento m) {
		List<DiscoveryRun> list = null;
		Memento[] runs = m.getChildren("DiscoveryRun");
		if (runs.length == 0)
			runs = m.getChildren("ModelObject");
		if (runs.length > 0) {
			list = new ArrayList<DiscoveryRun>();
			for (final Memento run : runs)
				list.add(getDiscoveryRun(run));
		}
		return list;
	}

	/**
	 * Builds a generic object whose properties are the child elements that hold simple text.
	 */
	public static InventoryObject getInventoryObject(Memento m) {
		final InventoryObject bean = new InventoryObject();
		bean.setPid(m.getString("guid", null));
		bean.setLastModified(m.getLong("lastModified", -1));
		bean.setDisplayName(m.getChild("displayName", null));
		bean.setName(m.getChild("name", null));
		// The class name is the part of xsi:type after its first ':', so "coll:com.x.Foo" becomes
		// "com.x.Foo". A value without ':' is kept whole.
		String cn = m.getString("xsi:type", null);
		if (cn != null) {
			final int p = cn.indexOf(':');
			if (p != -1)
				try {
					cn = cn.substring(p + 1);
				} catch (final Exception e) {
				}
		}
		bean.setClassName(cn);
		Map<String, String> props = null;
		// A child that carries an xsi:type is a nested object and is skipped. Every other child
		// with non-null text is put into the map from bean.getProperties() under its element name,
		// and that map is fetched only when the first such child appears.
		final Memento[] kids = m.getChildren();
		for (final Memento kid : kids) {
			cn = kid.getString("xsi:type");
			if (cn == null) {
				final String text = kid.getText();
				if (text != null) {
					if (props == null)
						props = bean.getProperties();
					props.put(kid.getName(), text);
				}
			}
		}
		return bean;
	}
	
	/**
	 * Reads the extended attributes of one object of the class over REST, the guid a request
	 * parameter. Each child of an extendedAttributes element is one attribute, named by its "name"
	 * attribute (or else by its element name), with its text as value. Returns null when the object
	 * is not found.
	 */
	public static Map<String, Object> getExtendedAttributes(TaddmRestConnection rc, String className, String guid) throws IOException, SAXException {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("guid", guid);
		// NLS.bind places className into MODEL_OBJECT_CLASS_URI, and the guid travels as a request
		// parameter rather than in the path.
		final XMLMemento doc = rc.getDoc(NLS.bind(MODEL_OBJECT_CLASS_URI, className), params);
		// The map stays null when the document is null or has no children. It is created at the
		// first child, so a found object without extended attributes gives an empty map. The
		// LinkedHashMap keeps document order, and a repeated name keeps its last value.
		Map<String, Object> map = null;
		if (doc != null) {
			for (final Memento object : doc.getChildren()) {
				if (map == null)
					map = new LinkedHashMap<String, Object>();
				for (final Memento attrs : object.getChildren("extendedAttributes")) {
					for (final Memento attr : attrs.getChildren()) {
						final String name = attr.getString(NAME, attr.getName());
						map.put(name, attr.getText());
					}
				}
			}
		}
		return map;
	}

	/**
	 * Returns null, not an empty list, when there are no ModelObject children.
	 */
	public static List<InventoryObject> getInventoryObjects(Memento m) {
		List<InventoryObject> list = null;
		final Memento[] objects = m.getChildren("ModelObject");
		if (objects.length > 0) {
			list = new ArrayList<InventoryObject>();
			for (final Memento object : objects)
				list.add(getInventoryObject(object));
		}
		return list;
	}

	/**
	 * Sensors come from sensorConfigurations, or from agentConfigurations when that list is empty,
	 * and both kinds are read by getSensor.
	 */
	public static DiscoveryProfile getProfile(Memento m) {
		final DiscoveryProfile bean = new DiscoveryProfile();
		bean.setPid(m.getString("guid", null));
		bean.setLastModified(m.getLong("lastModified", -1));
		bean.setDisplayName(m.getChild("displayName", null));
		bean.setName(m.getChild("name", null));
		Memento[] sensors = m.getChildren("sensorConfigurations");
		if (sensors.length == 0)
			sensors = m.getChildren("agentConfigurations");
		if (sensors.length > 0)
			for (final Memento sensor : sensors)
				bean.addSensor(getSensor(sensor));
		return bean;
	}

	/**
	 * Returns null when there are no DiscoveryProfile children.
	 */
	public static List<DiscoveryProfile> getProfiles(Memento m) {
		List<DiscoveryProfile> list = null;
		final Memento[] profiles = m.getChildren("DiscoveryProfile");
		if (profiles.length > 0) {
			list = new ArrayList<DiscoveryProfile>();
			for (final Memento profile : profiles)
				list.add(getProfile(profile));
		}
		return list;
	}

    /**
     * An exact xsi:type match selects a range or network scope. Any other value, including a
     * missing one, becomes an IpAddressScope read from "ip". The excludes children are read
     * recursively by this same method, keyGuid becomes the owning scope set pid, and the "array"
     * attribute becomes the index.
     */
    public static ScopeElement getScopeElement(Memento m) {
    	final String type = m.getString("xsi:type");
    	ScopeElement bean;
    	if (("coll:com.collation.platform.model.discovery.scope.IpRangeScope").equals(type)) {
    		final IpRangeScope irb = new IpRangeScope();
    		irb.setStart(m.getChild("start", null));
    		irb.setEnd(m.getChild("end", null));
    		bean = irb;
    	} else if (("coll:com.collation.platform.model.discovery.scope.IpNetworkScope").equals(type)) {
    		final IpNetworkScope inb = new IpNetworkScope();
    		inb.setIpAddress(m.getChild("ipAddress", null));
    		inb.setSubnetMask(m.getChild("subnetMask", null));
    		bean = inb;
    	} else {
    		final IpAddressScope iab = new IpAddressScope();
    		iab.setIpAddress(m.getChild("ip", null));
    		bean = iab;
    	}
		final Memento[] exclusions = m.getChildren("excludes");
		for (final Memento ex: exclusions)
			bean.addExclusion(getScopeElement(ex));
		bean.setPid(m.getString("guid"));
		bean.setScopeSetPid(m.getChild("keyGuid", null));
		bean.setDisplayName(m.getChild("displayName", null));
		bean.setName(m.getChild("name", null));
		bean.setIndex(m.getString("array"));
    	return bean;
    }
    
    /**
     * Fetches one object by pid and parses the first child of the returned document, so that
     * document must hold at least one child. A pid that Guid rejects surfaces as
     * GuidFormatException.
     */
    public static ScopeElement getScopeElement(TaddmConnection taddmConnection, String pid, int depth) throws ApiException, GuidFormatException, IOException, SAXException {
    	CMDBApi api = taddmConnection.getCmdbApi();
        String objectOutput = api.findXML(new Guid(pid), 4, depth, null);
        XMLMemento memento = XMLMemento.createReadRoot(new InputSource(new StringReader(objectOutput)));
        if (memento != null) {
        	Memento[] children = memento.getChildren();
        	return ResultsDocHelper.getScopeElement(children[0]);
        } else
        	return null;
    }

    /**
     * Null input gives null. Each "elements" child becomes a scope element of the set.
     */
    public static ScopeSet getScopeSet(Memento m) {
		ScopeSet bean = null;
		if (m != null) {
			bean = new ScopeSet();
			final String guid  = m.getString("guid", null);
			final String name = m.getChild("name", null);
			bean.setPid(guid);
			bean.setLastModified(m.getLong("lastModified", -1));
			bean.setDisplayName(m.getChild("displayName", null));
			bean.setName(name);
			final Memento[] elems = m.getChildren("elements");
			for (final Memento elem : elems)
				bean.addScopeElement(ResultsDocHelper.getScopeElement(elem));
		}
    	return bean;
    }
    
    /**
     * Reads at depth Integer.MAX_VALUE so that nested elements come back in full.
     */
    public static ScopeSet getScopeSetByName(TaddmConnection c, String name) {
    	return getScopeSetByName(c, name, Integer.MAX_VALUE);
    }
    
    /**
     * Fetches every Scope and keeps the first whose name child equals name exactly. A null name
     * returns null without any query, and no match also returns null. Any failure is rethrown as
     * RuntimeException carrying the name.
     */
    public static ScopeSet getScopeSetByName(TaddmConnection c, String name, int depth) {
		ScopeSet set = null;
		if (name != null) {
			try {
		    	CMDBApi api = c.getCmdbApi();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				api.findXML("select * from Scope", depth, 4, null, null, null, null, null, baos);
				XMLMemento memento = XMLMemento.createReadRoot(new InputSource(new StringReader(baos.toString())));
				for (final Memento scope : memento.getChildren("Scope")) {
					if (name.equals(scope.getChild("name", null))) {
						set = getScopeSet(scope);
						break;
					}
				}
			} catch (Exception e) {
				throw new RuntimeException("Scope set could not be acquired for name: "+name, e);
			}
		}
		return set;
    }
    
    /**
     * Reads the Scope child of the fetched root through getScopeSet, which returns null when that
     * child is null.
     */
    public static ScopeSet getScopeSetByPid(TaddmConnection taddmConnection, String pid, int depth) throws ApiException, GuidFormatException, IOException, SAXException {
    	CMDBApi api = taddmConnection.getCmdbApi();
        String objectOutput = api.findXML(new Guid(pid), 4, depth, null);
        XMLMemento memento = XMLMemento.createReadRoot(new InputSource(new StringReader(objectOutput)));
        if (memento != null)
        	return ResultsDocHelper.getScopeSet(memento.getChild("Scope"));
        else
        	return null;
    }
    
    /**
     * Uses the set's own name and goes to the server only when that name is null. Because the
     * catch takes every Exception, a null set from the lookup also ends up in the RuntimeException
     * with the pid.
     */
    public static String getScopeSetName(TaddmConnection c, ScopeSet scopeset) {
    	String name = null;
		if (scopeset != null) {
			name = scopeset.getName();
			if (name == null) {
				final String pid = scopeset.getPid();
				try {
					ScopeSet scopeSet = getScopeSetByPid(c, pid, Integer.MAX_VALUE);
					name = scopeSet.getName();
				} catch (Exception e) {
					throw new RuntimeException("Scope set could not be acquired for: "+pid, e);
				}
			}
		}
		return name;
    }

	/**
	 * Returns null when there are no Scope children.
	 */
	public static List<ScopeSet> getScopeSets(Memento m) {
		List<ScopeSet> list = null;
		final Memento[] scopes = m.getChildren("Scope");
		if (scopes.length > 0) {
			list = new ArrayList<ScopeSet>();
			for (final Memento scope : scopes)
				list.add(getScopeSet(scope));
		}
		return list;
	}

	/**
	 * enabled is true only for the exact text "true". "TRUE" or a missing child gives false.
	 */
	public static DiscoverySensor getSensor(Memento m) {
		final DiscoverySensor bean = new DiscoverySensor();
		bean.setPid(m.getString("guid", null));
		bean.setLastModified(m.getLong("lastModified", -1));
		bean.setDisplayName(m.getChild("displayName", null));
		bean.setName(m.getChild("name", null));
		bean.setEnabled(("true".equals(m.getChild("enabled", null))));
		return bean;
	}

	/**
	 * Sensors are read from Configuration children, and the result is null when there are none.
	 */
	public static List<DiscoverySensor> getSensors(Memento m) {
		List<DiscoverySensor> list = null;
		final Memento[] sensors = m.getChildren("Configuration");
		if (sensors.length > 0) {
			list = new ArrayList<DiscoverySensor>();
			for (final Memento sensor : sensors)
				list.add(getSensor(sensor));
		}
		return list;
	}

	/**
	 * Writes the set header and then one full "elements" child per non-null new element, with
	 * keyGuid set to the set pid. The set's existing elements are not written. Ordinals skip
	 * nulls: [a, null, b] gives 1 and 2.
	 */
	public static void importScopeSet(Memento m, ScopeSet bean, List<ScopeElement> newElements) {
		m.setInt("array", 1);
		m.setString("xsi:type", "coll:com.collation.platform.model.discovery.scope.Scope");
		m.setString("guid", bean.getPid());
		int inx = 1;
		for (final ScopeElement newElement : newElements) {
			if (newElement != null) {
				final Memento parentElement = m.createChild("elements");
				putScopeElement(parentElement, newElement, inx++, bean.getPid());
			}
		}
	}

	/**
	 * Writes an element in full: ordinal, guid, keyGuid, names and the fields of its type. A
	 * ScopeElement of any other class gets no xsi:type. The bean's exclusions are not written
	 * here, so callers append "excludes" children themselves.
	 */
	public static void putScopeElement(Memento m, ScopeElement bean, int ordinal, String keyPid) {
		m.setInt("array", ordinal);
		m.setString("guid", bean.getPid());
		m.createChild("keyGuid", keyPid);
		m.createChild("name", bean.getName());
		m.createChild("displayName", bean.getDisplayName());
		if (bean instanceof IpAddressScope) {
	    	final IpAddressScope iab = (IpAddressScope) bean;
			m.setString("xsi:type", "coll:com.collation.platform.model.discovery.scope.IpAddressScope");
			m.createChild("ip", iab.getIpAddress());
		} else if (bean instanceof IpNetworkScope) {
	    	final IpNetworkScope inb = (IpNetworkScope) bean;
			m.setString("xsi:type", "coll:com.collation.platform.model.discovery.scope.IpNetworkScope");
			m.createChild("ipAddress", inb.getIpAddress());
			m.createChild("subnetMask", inb.getSubnetMask());
		} else if (bean instanceof IpRangeScope) {
	    	final IpRangeScope irb = (IpRangeScope) bean;
			m.setString("xsi:type", "coll:com.collation.platform.model.discovery.scope.IpRangeScope");
			m.createChild("start", irb.getStart());
			m.createChild("end", irb.getEnd());
		}
	}

	/**
	 * Writes only the ordinal, guid and type, which refer to a stored element without restating
	 * its fields. An exclusion with a pid is written the same way, with null passed for its own
	 * exclusions. An exclusion without a pid is written in full, keyed to bean.getScopeSetPid().
	 * Ordinals run across both kinds, so [stored, new] gives 1 and 2.
	 */
	public static void updateScopeElement(Memento m, ScopeElement bean, int ordinal, List<ScopeElement> exclusionBean) {
		m.setInt("array", ordinal);
		m.setString("guid", bean.getPid());
		if (bean instanceof IpAddressScope) {
			m.setString("xsi:type", "coll:com.collation.platform.model.discovery.scope.IpAddressScope");
		} else if (bean instanceof IpRangeScope) {
			m.setString("xsi:type", "coll:com.collation.platform.model.discovery.scope.IpRangeScope");
		} else if (bean instanceof IpNetworkScope) {
			m.setString("xsi:type", "coll:com.collation.platform.model.discovery.scope.IpNetworkScope");
		}
		int inx = 1;
		if (exclusionBean != null)
			for (final ScopeElement exclusion : exclusionBean) {
				if (exclusion.getPid() != null)
					updateScopeElement(m.createChild("excludes"), exclusion, inx++, null);
				else
					putScopeElement(m.createChild("excludes"), exclusion, inx++, bean.getScopeSetPid());
			}
	}

	/**
	 * Rewrites the set, writing each existing element as a reference except the one whose pid
	 * matches newElement. That element is written in full with the given exclusions. Each existing
	 * pid must be non-null. For example, existing [e1, e2] with a new element of pid e2 gives e1
	 * as a reference at 1 and e2 in full at 2.
	 */
	public static void updateScopeSet(Memento m, ScopeSet bean, ScopeElement newElement, List<ScopeElement> exclusionBean) {
		m.setInt("array", 1);
		m.setString("xsi:type", "coll:com.collation.platform.model.discovery.scope.Scope");
		m.setString("guid", bean.getPid());
		int inx = 1;
		final List<ScopeElement> elems = bean.getScopeElements();
		if (elems != null) {
			for (final ScopeElement elem : elems) {
				if (elem.getPid().equals(newElement.getPid())) {
					final Memento parentElement = m.createChild("elements");
					putScopeElement(parentElement, newElement, inx++, bean.getPid());
					if (exclusionBean != null) {
						int excCounter = 1;
						for (final ScopeElement exclusion : exclusionBean)
							putScopeElement(parentElement.createChild("excludes"), exclusion, excCounter++, bean.getPid());
					}
				} else
					updateScopeElement(m.createChild("elements"), elem, inx++, null);
			}
		}
		// A pid of exactly "Unknown" marks an element that is not yet stored. It is appended in
		// full at the next ordinal, inx, together with the given exclusions.
		if ((newElement != null) && (newElement.getPid() != null)&& (newElement.getPid().equals("Unknown"))) {
			final Memento parentElement = m.createChild("elements");
			putScopeElement(parentElement, newElement, inx, bean.getPid());
			if (exclusionBean != null) {
				int excCounter = 1;
				for (final ScopeElement exclusion : exclusionBean)
					putScopeElement(parentElement.createChild("excludes"), exclusion, excCounter++, bean.getPid());
			}	
		}
	}
		
	/**
	 * Writes existing elements as references and then appends each non-null new element in full
	 * with its own exclusions, continuing the ordinals. Two existing and one new element give 1, 2
	 * and 3. newElements must not be null.
	 */
	public static void updateScopeSet(Memento m, ScopeSet bean, List<ScopeElement> newElements) {
		m.setInt("array", 1);
		m.setString("xsi:type", "coll:com.collation.platform.model.discovery.scope.Scope");
		m.setString("guid", bean.getPid());
		int inx = 1;
		final List<ScopeElement> elems = bean.getScopeElements();
		if (elems != null)
			for (final ScopeElement elem : elems)
				updateScopeElement(m.createChild("elements"), elem, inx++, null);
		for (final ScopeElement newElement : newElements) {
			if (newElement != null) {
				final Memento parentElement = m.createChild("elements");
				putScopeElement(parentElement, newElement, inx++, bean.getPid());
				List<ScopeElement> exclusionBean = newElement.getExclusions();
				if (exclusionBean != null) {
					int excCounter = 1;
					for (final ScopeElement exclusion : exclusionBean)
						putScopeElement(parentElement.createChild("excludes"), exclusion, excCounter++, bean.getPid());
				}
			}
		}
	}

	/**
	 * Appends a fixed sample Linux ComputerSystem that varies only by signature and name. Its guid
	 * is the local id "cs1", which the OSRunning child refers to through its parent attribute.
	 */
	public static void putComputerSystem(Memento root, String signature, String name, int inx) {
		final Memento cs = root.createChild("ComputerSystem");
		cs.setInt("array", 1);
		cs.setString("xsi:type", "coll:com.collation.platform.model.topology.sys.linux.LinuxUnitaryComputerSystem");
		final String guid = "cs1";
		cs.setString("guid", guid);
		cs.createChild("signature", signature);
		cs.createChild("name", name);
		cs.createChild("numCPUs", "3");
		cs.createChild("type", "IpDevice");
		final Memento os = cs.createChild("OSRunning");
		os.setString("xsi:type", "coll:com.collation.platform.model.topology.sys.linux.Linux");
		os.setString("parent", guid);
		os.createChild("name", "Linux");
		os.createChild("kernelArchitecture", "i686");
		os.createChild("kernelVersion", "2.6.9-78.0.1.ELsmp");
		os.createChild("description", "Created by sample code");
	}
	
}
