/*
 * Writes a statistics model of sessions to XML and rebuilds one from it. Serialize opens a Stats
 * element. For each selected session it nests installation properties, license info, feature hits,
 * feature values, flows, exceptions and the session's own internal analytics, and skips every data
 * kind the policy's restrictions block at the current runtime. The Storage target keeps sync
 * counters so a full local copy can be reloaded, while the Server target leaves out items that are
 * already synced. Deserialize walks the same element names back into Session objects and uses
 * ReadException and ReadFlow for the nested structures.
 */
package mitavo.analytics.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ModelXmlSerializer{

	/**
	 * Storage writes full data plus sync counters and uses the long property element name; Server
	 * writes only unsynced data and uses "ISP".
	 */
	enum SerializationTarget {
		Storage,Server,
	}
	
	static enum StorageLevel{
		/** Stores complete store. */
		All,
		/** Stores only the current session. */
		CurrentSession,
		OnlyMonitorSettings,
		CurrentSessionDivided,
		CurrentSessionEmpty,
	}
	/**
	 * Serializes the model to the XmlWriter.
	 * @param writer The XmlWriter -  can be a file stream or a string StringBuilder.
	 */
	static void Serialize(XmlWriter writer, Statistics stats,Calendar now,TimeSpan currentAppRuntime,SerializationTarget target,MonitorPolicy policy,StorageLevel storageLevel) throws IOException
	{
		// The restriction version is written even when nothing else follows, so the reader of an
		// otherwise empty Stats element still gets it.
		XmlUtil.WriteStartElement(writer, "Stats", "resId", Integer.toString(policy.DataTypeRestrictions.RestrictionVersion));
		 // In this case the output is a bare Stats element that holds only resId.
		 if (policy.DataTypeRestrictions.Sessions.IsBlocking(currentAppRuntime) || storageLevel==StorageLevel.OnlyMonitorSettings) {
			 writer.writeEndElement();
			 return;
		 }
		for (Session session : stats.Sessions){
			if (storageLevel == StorageLevel.CurrentSession) {
				// Only CurrentSession filters here; every other storage level writes all sessions.
				// Once the session has ended there is no current session, and none is written.
				if (stats.CurrentSession == null || !stats.CurrentSession.Equals(session)) continue;
			}
			String appVersion = session.ApplicationVersion.toString();
			boolean hasInstallationEntry = !StringUtil.IsNullOrEmpty(session.InstallationSettings.InstallationID);
			
			// Convert the session start into absolute time ticks
			long ms = session.StartTime.getMilliSeconds() - currentAppRuntime.getMilliSeconds();
			// The runtime-relative start becomes an absolute time: now 1,000,000
			// ms, runtime 5,000 ms and start 2,000 ms give 997,000 ms before tick conversion.
			// Deserialize inverts this with the same two inputs.
			long startTime = TimeConverter.millisecondsToTimeTicks(now.getTimeInMillis()+ms);
			
			// Attributes passed as null are left out of the element. That is why "cur", "stopped"
			// and "clearisp" appear only when true, while "hassend" is always written as "1" or
			// "0".
			XmlUtil.WriteStartElement(writer, "Session", "version", appVersion, "id", session.Id.toString(),
					"count", Integer.toString(session.StartCount), "startTime", Long.toString(startTime),
					"runtime", Long.toString(session.Runtime.getTicks()), "installation", hasInstallationEntry ? session.InstallationSettings.InstallationID : null,
					"cur", stats.CurrentSession == session ? "1" : null, "stopped", session.Stopped ? "1" : null,
					"hassend", session.HasSendData ? "1" : "0",
					"clearisp", session.InstallationSettings.HasChanged() && session.InstallationSettings.InstallationProperties().size() == 0 ? "1" : null);
			
			InstallationSettings inst = session.InstallationSettings;
			
			// Properties are written for Storage in every case, and for Server only when the
			// settings have changed. Deserialize reads back only the "InstallationProperties"
			// name, so properties written under "ISP" are not reloaded by it.
			if(session.InstallationSettings.HasChanged() || target == SerializationTarget.Storage){
				String elementName = target == SerializationTarget.Storage ? "InstallationProperties": "ISP";
				for(String key : inst.InstallationProperties().keySet()){
					String value = inst.InstallationProperties().get(key);
					XmlUtil.WriteFullElement(writer, elementName, "key", key, "value", value);
				}
			}
			
			
			//write out the use licensing info
			for(LicenseInfo info : session.InstallationSettings.LicenseInfo.values()){
				// Each license entry pairs the license with the policy's local identifier rather
				// than with anything stored in the session.
				XmlUtil.WriteFullElement(writer, "LicInfo", "licenseid", info.getLicenseIdentifier(), "id",
						policy.Info.LocalIdentifier, "type", info.getLicenseType());
			}
			
			if (!policy.DataTypeRestrictions.FeatureUsages.IsBlocking(currentAppRuntime)){
				for (String name : session.Features.keySet()) {
					Feature value = session.Features.get(name);
					if (value.SessionHit < 1) continue;
					// For Server a feature is sent only when it has hits beyond those synced.
					// SessionHit 7 with SyncedHits 5 is written as sessionHit 7, the full count
					// and not the difference of 2. SessionHit 5 with SyncedHits 5 is skipped.
					if (target == SerializationTarget.Server && value.SessionHit <= value.SyncedHits) continue;
					
					XmlUtil.WriteFullElement(writer, "Feature", "name", name, "synced",
							target == SerializationTarget.Storage ? Integer.toString(value.SyncedHits) : null,
							"sessionHit", Integer.toString(value.SessionHit));
				}
			}
			
			boolean blockValues = policy.DataTypeRestrictions.FeatureValues.IsBlocking(currentAppRuntime);
			boolean blockTime = policy.DataTypeRestrictions.FeatureTiming.IsBlocking(currentAppRuntime);
			
			// Values are grouped by feature name so each name yields one FeatureValue element,
			// whatever the order in which values were recorded.
			if(!blockValues || !blockTime){
				HashMap<String, ArrayList<FeatureValue>> filteredFeatureValues = new HashMap<String, ArrayList<FeatureValue>>();
				
				for(int i=0;i<session.FeatureValues.size();i++){
					FeatureValue value = session.FeatureValues.get(i);
					// Timings are filtered by the timing restriction and values by the values
					// restriction.
					if(value.getType() == FeatureValue.FEATUREVALUE_TIMING && blockTime) continue;
					if(value.getType() == FeatureValue.FEATUREVALUE_VALUE && blockValues) continue;
					
					if(!filteredFeatureValues.containsKey(value.getName())) filteredFeatureValues.put(value.getName(), new ArrayList<FeatureValue>());
					filteredFeatureValues.get(value.getName()).add(value);
				}
				
				for(String name : filteredFeatureValues.keySet()){
					StringBuilder sb = new StringBuilder();
					ArrayList<FeatureValue> list = filteredFeatureValues.get(name);
					for(int i=0;i<list.size();i++) {
						FeatureValue value = list.get(i);
						// Each entry is "type:ticks:value;". Two values of one name could give
						// "2:500:3;2:900:4;", which Deserialize splits on ";" and then ":".
						sb.append(Integer.toString(value.getType())).append(":").append(Long.toString(value.getTimeStamp().getTicks())).append(":").append(Long.toString(value.getValue())).append(";") ;
					}
					XmlUtil.WriteFullElement(writer, "FeatureValue", "name", name, "values", sb.toString());
				}
			}
			
			// Flow elements are needed if either flows or goals are allowed, since both share the
			// same waypoint list inside a Flow.
			if (!policy.DataTypeRestrictions.Flows.IsBlocking(currentAppRuntime) || !policy.DataTypeRestrictions.Goals.IsBlocking(currentAppRuntime)){
				for (Flow flow : session.Flows.values()){
					// A flow the Server target counts as synced is skipped whole. For Storage,
					// synced transitions are still filtered one by one below.
					if (target == SerializationTarget.Server && flow.IsSynced()) continue;
					// Collect all waypoints ..
					HashMap<Integer, Waypoint> wps = new HashMap<Integer, Waypoint>();
					
					if (!policy.DataTypeRestrictions.Flows.IsBlocking(currentAppRuntime)){
						for (FlowTransition transition : flow.Transitions.values()){
							if (transition.Synced()) continue;
							if (transition.LastWayPoint != null) wps.put(transition.LastWayPoint.ID, 
									transition.LastWayPoint);
							if (transition.ThisWayPoint != null) wps.put(transition.ThisWayPoint.ID, 
									transition.ThisWayPoint);
						}
					}
					
					if (!policy.DataTypeRestrictions.Goals.IsBlocking(currentAppRuntime)){
						for (TrackedGoal goal : flow.Goals)
							for (int i = 0; i < goal.Waypoints.length; i++){
								WaypointWithRuntime pair = goal.Waypoints[i];
								if (pair.Waypoint != null) wps.put(pair.Waypoint.ID, pair.Waypoint);
							}
					}
					// A flow with no unsynced transitions and no goal waypoints would produce an
					// empty element, so it is left out.
					if (wps.size() == 0) continue;
					XmlUtil.WriteStartElement(writer, "Flow","name", flow.FlowName);
					
					for (Waypoint wp : wps.values()){
						XmlUtil.WriteFullElement(writer, "Wp", "id", Integer.toString(wp.ID), "name", wp.Name);
					}
					
					if (!policy.DataTypeRestrictions.Flows.IsBlocking(currentAppRuntime)){
						for (FlowTransition transition : flow.Transitions.values()){
							if (transition.Synced()) continue;
							// The "sync" count goes only to Storage. ReadFlow skips any T element
							// whose sync attribute does not parse, so Server-shaped transitions
							// are not meant to be reloaded by it.
							XmlUtil.WriteFullElement(	writer,
							"T",
							"from",transition.LastWayPoint == null ? null : Integer.toString(transition.LastWayPoint.ID),
							"to",transition.ThisWayPoint == null ? null : Integer.toString(transition.ThisWayPoint.ID),
							"count",Integer.toString(transition.TotalTransitions),
							"time",Long.toString(transition.TotalTransitionTimeInMilliseconds),							
							"sync",target == SerializationTarget.Storage ? Integer.toString(transition.TransitionsSynced) : null);
						}
					}
					
					if (!policy.DataTypeRestrictions.Goals.IsBlocking(currentAppRuntime))
						for (TrackedGoal goal : flow.Goals){
							// Goal order is "id:ms" per waypoint joined by ";", with the runtime
							// cast to int milliseconds. ReadFlow parses it back with the same
							// separators.
							String order = StringUtil.WaypointArrayToString(goal.Waypoints, ";",new IFunction<WaypointWithRuntime, String>() {
								@Override
								public String Callback(WaypointWithRuntime p)throws Exception {
									return p.Waypoint.ID + ":" + (int) p.Runtime.getMilliSeconds();
								}
							});
							XmlUtil.WriteFullElement(writer, "G", "name", goal.Name, "order", order);
						}
					
					writer.writeEndElement();
				}
			}
				
			if (!policy.DataTypeRestrictions.Exceptions.IsBlocking(currentAppRuntime)){
				for (ExceptionEntry entry : session.Exceptions) {
					ExceptionEntry innerEntry = entry;
					int depth = 0;

					// Inner exceptions are written as nested Exception elements, at most 10 deep.
					// A chain of 12 writes the outer 10, and the remaining 2 are dropped.
					while (innerEntry != null && depth < 10) {
						depth++;
						XmlUtil.WriteStartElement(writer, "Exception", "time", Long.toString(innerEntry.Time.getTicks()),
								"type", innerEntry.Type, "message", innerEntry.Message,
								"info", innerEntry.ExtraInfo, innerEntry.StackTrace);
						innerEntry = innerEntry.InnerException;
					}
					innerEntry = entry;
					depth = 0;
					// Closes exactly as many elements as the loop above opened, by walking the
					// same chain with the same depth cap, so the XML stays balanced.
					while (innerEntry != null && depth < 10) {
						innerEntry = innerEntry.InnerException;
						writer.writeEndElement();
						depth++;
					}
				}
			}
			
			// Written last, inside the still-open Session element.
			session.InternalAnalytics.SaveToXml(writer);
			
			writer.writeEndElement();
		}
			
		writer.writeEndElement();
	}
	
	
	
	/**
	 * Returns null when there is no Stats element. Sessions are rebuilt in document order and
	 * appended to a new Statistics. Attributes the writer emits but this method does not read,
	 * such as "cur", "clearisp" and "synced" on transitions, are simply ignored.
	 */
	static Statistics Deserialize(XmlReader reader,Calendar now,TimeSpan currentAppRuntime) throws Exception{
		// Load the information from the statistics reader.
		
		Statistics stats = null;
		
		if (reader.GetElement("//Stats") != null){
			stats = new Statistics();
		}
		
		if (stats == null) return null;
		
		// The "//" path finds Session elements anywhere in the document. The child lookups below
		// pass the session node as context, so they see only that session's children.
		NodeList sessions = reader.GetNodeSet("//Session");
		if (sessions != null){
			for (int nr = 0; nr < sessions.getLength(); nr++){
				Node current = sessions.item(nr);
				if(!(current instanceof Element)) continue;
				Element node = (Element)current;
				Version v = Parser.TryParseVersion(node.getAttribute("version"));
				// UUID.fromString and Integer.parseInt throw on a missing or malformed id or
				// count, which aborts the whole load rather than skipping the session.
				UUID guid = UUID.fromString(node.getAttribute("id")); 
				
				Session session = new Session(guid, new InstallationSettings(), v);
				session.StartCount = Integer.parseInt(node.getAttribute("count"));
				session.Runtime = TimeSpan.FromTicks(Long.parseLong(node.getAttribute("runtime")));
				session.Stopped = "1".equals(node.getAttribute("stopped"));
				session.HasSendData = "1".equals(node.getAttribute("hassend"));
				// Make the stored absolute start time relative to the current runtime.
				long startTimeOffset = now.getTimeInMillis();
				long sessionStart = TimeConverter.timeTicksToMilliseconds(Long.parseLong(node.getAttribute("startTime")));
				// Turns the stored absolute start back into a runtime-relative one. Stored 997,000
				// ms read at now 2,000,000 with runtime 1,000 gives 1,000 + 997,000 - 2,000,000 =
				// -1,002,000, a negative offset for a session that started before the current run.
				startTimeOffset = currentAppRuntime.getMilliSeconds() + sessionStart - startTimeOffset;
				session.StartTime = TimeSpan.FromMilliseconds(startTimeOffset);
				
				stats.Sessions.add(session);
				
				String installId = node.getAttribute("installation");
				if(!StringUtil.IsNullOrEmpty(installId)){
					session.InstallationSettings.InstallationID = installId;
					// Properties are read only when an installation id is present, and entries
					// with an empty key or value are dropped.
					NodeList props = reader.GetNodeSet("InstallationProperties",  node);
					if (props != null)
						for (int idx = 0; idx < props.getLength(); idx++)
						{
							Node innerNode = props.item(idx);
							if (!(innerNode instanceof Element)) continue;
							Element elem = (Element)innerNode;
							String key = elem.getAttribute("key");
							String value = elem.getAttribute("value");
							if (!StringUtil.IsNullOrEmpty(key) && !StringUtil.IsNullOrEmpty(value))
								session.InstallationSettings.Add(key, value);
						}
					
				}
				
				// Import features.
				NodeList featureUsages = reader.GetNodeSet("Feature", node);
				if (featureUsages != null){
					for (int innerNr = 0; innerNr < featureUsages.getLength(); innerNr++){
						Element innerNode = (Element)featureUsages.item(innerNr);
						
						String name = innerNode.getAttribute("name");
						int[] sessionHit = new int[1];
						
						// A feature without a parsable sessionHit is skipped. When "synced" is
						// absent or fails to parse, the array keeps its default, so SyncedHits is
						// 0.
						if(Parser.tryParseInt(innerNode.getAttribute("sessionHit"),sessionHit)){
							int[] synced = new int[1];
							
							// Retrival of sessionHit attribute is a must .. hits is no good without it 
							if (innerNode.hasAttribute("synced")) 
								Parser.tryParseInt(innerNode.getAttribute("synced"), synced);
							
							Feature feature = new Feature();
							feature.SessionHit = sessionHit[0];
							feature.SyncedHits = synced[0];
							
							session.Features.put(name, feature);
						}
					}
				}
				// Import feature values
				NodeList fValues = reader.GetNodeSet("FeatureValue", node);
				if(fValues != null){
					for(int i=0;i<fValues.getLength();i++){
						Node inner = fValues.item(i);
						
						Element innerNode = (Element)inner;
						String name = innerNode.getAttribute("name");
						if(StringUtil.IsNullOrEmpty(name)) continue;
						
						String values = innerNode.getAttribute("values");
						if(StringUtil.IsNullOrEmpty(values)) continue;
						
						// Empty pieces from the trailing ";" are skipped, and any piece without
						// exactly three ":" fields or with a field that does not parse is dropped
						// without failing the rest.
						String[] pairs = values.split(";");
						for(String pair : pairs){
							if(pair.length()==0) continue;
							
							String[] kv = pair.split(":");
							if(kv.length != 3) continue;
							
							long[] value = new long[1];
							long[] ticks = new long[1];
							int[] type = new int[1];
							
							if(Parser.tryParseInt(kv[0], type) && Parser.tryParseLong(kv[1], ticks) && Parser.tryParseLong(kv[2], value)){
								FeatureValue val = new FeatureValue(name, type[0], value[0], TimeSpan.FromTicks(ticks[0]));
								session.FeatureValues.add(val);
							}
						}
					}
					// Imports errors.
					NodeList exceptions = reader.GetNodeSet("Exception", node);
					
					if (exceptions != null){
						for (int innerNr = 0; innerNr < exceptions.getLength(); innerNr++){
							ExceptionEntry entry = ReadException((Element)exceptions.item(innerNr));
							if (entry != null) session.Exceptions.add(entry);
						}
					}
					
					// Imports flows.
					NodeList flows = reader.GetNodeSet("Flow", node);
					if (flows != null){
						for (int innerNr = 0; innerNr < flows.getLength(); innerNr++){
							Flow flow = ReadFlow((Element)flows.item(innerNr));
							
							// Flows are keyed by name, so a later Flow element with the same name
							// replaces an earlier one.
							if (flow != null) session.Flows.put(flow.FlowName,flow);
						}
					}
					
					NodeList licInfos = reader.GetNodeSet("LicInfo",node);
					
					if (licInfos != null)
					{
						for (int idx = 0; idx < licInfos.getLength(); idx++)
						{
							Node innerNode = licInfos.item(idx);
							Element elem = (Element)innerNode;
							
							String licenseId = elem.getAttribute("licenseid");
							String licenseType = elem.getAttribute("type");
							
							// License entries without an id are ignored. The "id" attribute
							// written with each entry is not read back.
							if(!StringUtil.IsNullOrEmpty(licenseId)){
								LicenseInfo info = new LicenseInfo(licenseId, licenseType);
								session.InstallationSettings.LicenseInfo.put(licenseId, info);
							}
						}
					}
					
					session.InternalAnalytics.LoadFromXml(reader);
				}
			}
		}
		return stats;
	}
	
	
	/**
	 * Returns null when the time does not parse. Otherwise it builds the entry and recurses into
	 * the first nested Exception child as its inner exception, which mirrors the nesting that
	 * Serialize writes.
	 */
	private static ExceptionEntry ReadException(Element node) throws Exception{
		long[] time = new long[1];
		if (!Parser.tryParseLong(node.getAttribute("time"), time)) return null;
		String type = node.getAttribute("type");
		String message = node.getAttribute("message");
		String extraInfo = node.getAttribute("info");
		// The stack trace is taken from the element's text, where Serialize places it as the
		// trailing argument.
		String stack = XmlUtil.ReadElementText(node);
	
		// Read inner exception.
		ExceptionEntry inner = null;
		NodeList children = node.getChildNodes();
		
		for(int i=0;i<children.getLength();i++){
			Node current = children.item(i);
			if(!(current instanceof Element)) continue;
			if(!"Exception".equals(((Element) current).getTagName())) continue;
			
			inner = ReadException((Element)current);
			break;
		}
		return new ExceptionEntry(TimeSpan.FromTicks(time[0]), extraInfo,type,message,stack,inner);
	}
	
	/**
	 * Rebuilds one flow from its children in document order. Waypoints are indexed by id so that
	 * transitions and goals can refer to them. Returns null for a nameless flow.
	 */
	private static Flow ReadFlow(Element node) {
		String name = node.getAttribute("name");
		if (StringUtil.IsNullOrEmpty(name)) return null;

		Flow flow = new Flow(name, TimeSpan.Zero);
		HashMap<Integer, Waypoint> waypoints = new HashMap<Integer, Waypoint>();
		NodeList children = node.getChildNodes();
		
		for (int i=0;i<children.getLength();i++)
		{
			Node current = children.item(i);
			
			if(!(current instanceof Element)) continue;
			
			Element elem = (Element)current;
			
			if ("Wp".equals(elem.getTagName())){
				
				int[] wpId = new int[1];
				
				// Serialize writes all Wp elements before any T or G, so the id map is complete by
				// the time transitions and goals look ids up.
				if(Parser.tryParseInt(elem.getAttribute("id"), wpId)){
					int id = wpId[0];
					Waypoint waypoint = new Waypoint(elem.getAttribute("name"), id);
					waypoints.put(id, waypoint);
					flow.Waypoints.put(waypoint.Name, waypoint);
				}
			} else if ("T".equals(elem.getTagName())){
				String val = elem.getAttribute("from");
				// An absent "from" or "to" reads as "" and is turned into null here before
				// parsing.
				String from = "".equals(val) ? null : val;
				val = elem.getAttribute("to");
				
				String to = "".equals(val) ? null : val;
				
				int[] count = new int[1];
				int[] parsedFrom = new int[1];
				int[] parsedTo = new int[1];
				int[] sync = new int[1];
				long[] time = new long[1];
				// A transition is kept only if all five values parse. Any failure skips just this
				// T element.
				if(!Parser.tryParseInt(elem.getAttribute("count"), count) ||
				   !Parser.tryParseInt(from, parsedFrom) ||
				   !Parser.tryParseInt(to, parsedTo) ||
				   !Parser.tryParseInt(elem.getAttribute("sync"), sync) ||
				   !Parser.tryParseLong(elem.getAttribute("time"), time)){
					continue;
				}
				
				// An id with no matching Wp gives a null waypoint here, and the transition is
				// still stored under the key built from those waypoints.
				Waypoint fromWp = waypoints.get(parsedFrom[0]);
				Waypoint toWp = waypoints.get(parsedTo[0]);
				String key = Flow.GetTransitionKey(fromWp, toWp);

				FlowTransition transition = new FlowTransition(fromWp, toWp,count[0],sync[0], time[0]);
				flow.Transitions.put(key, transition);
			} else if ("G".equals(elem.getTagName())){
				String goalName = elem.getAttribute("name");
				String order = elem.getAttribute("order");
				ArrayList<WaypointWithRuntime> wps = new ArrayList<WaypointWithRuntime>();
				
				// Pieces that are not "id:ms" pairs, that fail to parse or that name an unknown
				// waypoint are dropped, so a goal can come back with fewer waypoints than were
				// written.
				String[] parts = StringUtil.Split(order, ";");
				for (String part : parts){
					String[] idAndTime = StringUtil.Split(part, ":");
					
					if (idAndTime.length == 2){
						int[] wpId = new int[1];
						long[] timeInMs  =new long[1];
						
						if(!Parser.tryParseInt(idAndTime[0], wpId) || !Parser.tryParseLong(idAndTime[1], timeInMs)){
								continue;
						}
						Waypoint wp = waypoints.get(wpId[0]);
						if (wp != null) wps.add(new WaypointWithRuntime(wp, TimeSpan.FromMilliseconds(timeInMs[0])));
					}
				}
				// The goal is added even when no waypoint survived, as an empty array.
				flow.Goals.add(new TrackedGoal(goalName, wps.toArray(new WaypointWithRuntime[wps.size()])));
			}
		}
		
		return flow;
	}
}
