/*
 * Holds everything tracked in one session: its id, application version, start count and timing,
 * installation settings, features and flows keyed by id, lists of exceptions and feature values,
 * and a SelfAnalytics record of the monitor's own problems. CreateSnapshotCopy freezes the current
 * state, and SubtractSnapshotCopy is later called on the live session with that snapshot to remove
 * or mark as synced what it held, so data recorded in between survives for the next round. Copy
 * makes a fully independent duplicate, and Equals compares sessions field by field. End detaches
 * the settings and marks the session stopped.
 */
package mitavo.analytics.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A collection that represents a session where all tracking between launch and
 * close will be tracked.
 */
    class Session implements Serializable
    {
        /**
         * Fixed serialization version; changing it makes sessions serialized earlier unreadable by
         * this class.
         */
        private static final long serialVersionUID = -88092560732926123L;

        /**
         * Passed unchanged into every copy, so snapshots and deep copies count as the same session
         * in Equals.
         */
        final UUID Id; // readonly
        Version ApplicationVersion;

        int StartCount;
        TimeSpan StartTime;
        TimeSpan Runtime;
        InstallationSettings InstallationSettings;

        /**
         * Set by End; copied by both copy methods and compared in Equals.
         */
        boolean Stopped;
        /**
         * Set by SubtractSnapshotCopy; copied but never compared in Equals.
         */
        boolean HasSendData;

        /**
         * Both copy methods call Copy on every Feature and Flow, so counters in a copy change
         * independently of this session.
         */
        final Map<String /* Id */, Feature> Features; // readonly
        final Map<String /* Id */, Flow> Flows; // readonly

        /**
         * Order matters: Equals compares these lists index by index.
         */
        final List<ExceptionEntry> Exceptions; // readonly
        final List<FeatureValue> FeatureValues; // readonly
        
        /**
         * Not final because both copy methods replace it with a SelfAnalytics.Copy; Equals does
         * not look at it.
         */
        SelfAnalytics InternalAnalytics;

        /**
         * Creates a new session.
         * @param id The internal id used.
         * @param settings The state of the settings or user informations.
         * @param appVersion The version of the application used during tracking
         */
        public Session(UUID id, InstallationSettings settings, Version appVersion)
        {
            this.ApplicationVersion = appVersion;
            this.InstallationSettings = settings;
            this.Id = id;

            Features = new HashMap<String /* Id */, Feature>(); // readonly
            Flows = new HashMap<String /* Id */, Flow>(); // readonly;
            Exceptions = new ArrayList<ExceptionEntry>(); // readonly;
            FeatureValues = new ArrayList<FeatureValue>(); // readonly;
            InternalAnalytics = new SelfAnalytics();

            // Timing starts at zero rather than null, so Equals can call equals on it directly.
            StartTime = TimeSpan.Zero;
            Runtime = TimeSpan.Zero;
        }

        // returns a snapshot copy of the session; exceptions and feature values are shared
        public Session CreateSnapshotCopy()
        {
            // Settings are copied, but ApplicationVersion is passed by reference.
            Session copy = new Session(this.Id, this.InstallationSettings.Copy(), this.ApplicationVersion);
            copy.StartCount = StartCount;
            copy.StartTime = StartTime;
            copy.Runtime = Runtime;

            copy.HasSendData = this.HasSendData;
            copy.Stopped = this.Stopped;

            for (String key : this.Features.keySet())
            {
                copy.Features.put(key, Features.get(key).Copy() );
            }
            
            for (String key : this.Flows.keySet())
            {
                copy.Flows.put(key, Flows.get(key).Copy() );
            }

            // Because the very same entry objects go into the snapshot, SubtractSnapshotCopy can
            // find and remove exactly these from the live lists.
            for (ExceptionEntry e : this.Exceptions)
            {
            	copy.Exceptions.add(e );
            }

            for (FeatureValue fv : this.FeatureValues)
            {
            	copy.FeatureValues.add(fv );
            }
            
            // SelfAnalytics.Copy clones each entry under its lock, so problems tracked afterwards
            // do not change the snapshot.
            copy.InternalAnalytics = this.InternalAnalytics.Copy();

            return copy;
        }

        // remove the data contained in the snapshot copy from this session
        public void SubtractSnapshotCopy(Session existingCopy)
        {
            // Set even when the snapshot held no data.
            this.HasSendData = true;

            //remove snapshotted exceptions
            for (ExceptionEntry e : existingCopy.Exceptions)
            {
            	// List.remove drops the first element equal to the snapshotted one; with live
            	// entries [A, B, C] and a snapshot of [A, B], only C remains.
            	this.Exceptions.remove(e );
            }

            //remove snapshotted feature values
            for (FeatureValue fv : existingCopy.FeatureValues)
            {
            	this.FeatureValues.remove(fv );
            }

            for (String key : existingCopy.Features.keySet())
            {
                // Features that exist only in the snapshot are skipped.
                Feature stored = this.Features.get(key);

                if (stored != null)
                {
                    // SyncedHits is assigned, not added to: a feature with 5 hits at snapshot time
                    // and 7 now ends with SyncedHits 5, leaving the 2 later hits above it.
                    stored.SyncedHits = existingCopy.Features.get(key).SessionHit;
                }
            }

            for (String key : existingCopy.Flows.keySet())
            {
                Flow stored = this.Flows.get(key);
                if (stored != null)
                {
                    stored.SubtractCopy(existingCopy.Flows.get(key));
                }
            }

            // Removes every position the snapshot held, including counts added to it after the
            // snapshot; positions first tracked afterwards remain.
            this.InternalAnalytics.SubtractCopy(existingCopy.InternalAnalytics);

            this.InstallationSettings.SubtractCopy(existingCopy.InstallationSettings);
        }

        // return a deep-copy of the session
        public Session Copy()
        {
            // Unlike CreateSnapshotCopy, exceptions and feature values are copied too, so changing
            // an entry in one session leaves the other untouched; ApplicationVersion is still
            // shared.
            Session copy = new Session(this.Id, this.InstallationSettings.Copy(), this.ApplicationVersion);
            copy.StartCount = StartCount;
            copy.StartTime = StartTime;
            copy.Runtime = Runtime;

            copy.HasSendData = this.HasSendData;
            copy.Stopped = this.Stopped;

            for (String key : Features.keySet())
	        {
	            copy.Features.put(key, Features.get(key).Copy());
	        }

            for (String key : this.Flows.keySet())
            {
                copy.Flows.put(key, this.Flows.get(key).Copy() );
	        }
	
	        // add all exceptions to the copy
	        for (ExceptionEntry ee : this.Exceptions)
	        {
                copy.Exceptions.add(ee.Copy());
	        }
	
	        // add all feature values to the copy
	        for (FeatureValue fv : this.FeatureValues)
	        {
                copy.FeatureValues.add(fv.Copy());
	        }

            copy.InternalAnalytics = this.InternalAnalytics.Copy();

	        return copy;
    	}

        /**
         * Returns false at the first difference found; the scalar fields and sizes are checked
         * before any element.
         */
        public boolean Equals(Session other)
        {
            if (other == null)
            {
                return false;
            }

            if (!(this.Id.equals(other.Id)))
            {
                return false;
            }

            if (StartCount != other.StartCount)
            {
                return false;
            }

            if (!this.StartTime.equals(other.StartTime))
            {
                return false;
            }

            if (!this.Runtime.equals(other.Runtime))
            {
                return false;
            }

            if (this.Stopped != other.Stopped)
            {
                return false;
            }

            if (!this.InstallationSettings.Equals(other.InstallationSettings))
            {
                return false;
            }

            // Comparing sizes first keeps the index loops below from reading past the end of
            // other's lists.
            if (Features.size() != other.Features.size())
            {
                return false;
            }

            if (FeatureValues.size() != other.FeatureValues.size())
            {
                return false;
            }

            if (Exceptions.size() != other.Exceptions.size())
            {
                return false;
            }

            if (Flows.size() != other.Flows.size())
            {
                return false;
            }

            if (!this.ApplicationVersion.Equals(other.ApplicationVersion))
            {
                return false;
            }

            // Every key must exist in other with an equal value; since the sizes already match,
            // this also means both maps have the same key set.
            for (String key : Features.keySet())
	        {
	            if(!(other.Features.containsKey(key) && Features.get(key).Equals(other.Features.get(key))))
	            {
	                return false;
	            }
	        }

            for (String key : Flows.keySet())
	        {
	            if (!(other.Flows.containsKey(key) && Flows.get(key).Equals(other.Flows.get(key))))
	            {
	                return false;
	            }
            }
        
            // Same entries in a different order make the sessions unequal.
            for (int i = 0; i < Exceptions.size(); i++)
            {
            	if (!Exceptions.get(i).Equals(other.Exceptions.get(i)))
            	{
            		return false;
            	}
            }
            
            for (int i = 0; i < FeatureValues.size(); i++)
            {
            	if (!FeatureValues.get(i).Equals(other.FeatureValues.get(i)))
            	{
            		return false;
            	}
            }

            return true;
        }

    	
    	///////////////////////////////////////////////////////////////////////////
        // METHODS

        void End()
        {
            // Detach from the live installation settings by taking a copy of them.
            InstallationSettings = InstallationSettings.Copy();
            Stopped = true;
        }
    }
