/*
 * Keeps an ordered list of sessions plus the one in progress, all under a random ID that copies
 * inherit. StartSession appends a new current session and EndSession ends and clears it.
 * CreateSnapshotCopy captures the state so it can later be passed to SubtractSnapshotCopy, which
 * drops the finished sessions the snapshot held and subtracts the snapshot's current session from
 * the live one. Copy gives a copy of every session, and equality compares the current sessions and
 * then the session lists in order.
 */
package mitavo.analytics.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class Statistics implements Serializable {

    private static final long serialVersionUID = 8430960326423408043L;
    /**
     * Ordered list of all sessions; when CurrentSession is set, it is one of these elements, which
     * the copy methods rely on when matching by reference.
     */
    final List<Session> Sessions;
    /**
     * Copies assign this same object, and SubtractSnapshotCopy compares it by reference, so only a
     * Statistics copied from this one is subtracted.
     */
    private UUID m_ID;

    public Statistics() {
        m_ID = UUID.randomUUID();
        this.Sessions = new ArrayList<Session>();
    }

    Session CurrentSession;
    int Version = 0;

    /** 
    Creates a copy that shares the sessions; only the current session is snapshot-copied.
    */
    public Statistics CreateSnapshotCopy() {
        Statistics stats = new Statistics();
        stats.Version = this.Version;
        stats.m_ID = m_ID;

        // Only make full copy on current session...
        for (Session s : Sessions) {
            // Sessions other than the current one are shared between both objects; only the
            // current one is copied.
            if (s != CurrentSession) {
                stats.Sessions.add(s);
            }else {
                Session copy = s.CreateSnapshotCopy();
                stats.CurrentSession = copy;
                stats.Sessions.add(copy);
            }       
        }
        return stats;
    }

    /** 
    Creates a copy holding a copy of each session.
    */
    public Statistics Copy() {
        Statistics stats = new Statistics();
        stats.m_ID = m_ID;
        for (Session s : Sessions) {
            Session copy = s.Copy();
            stats.Sessions.add(copy);

            if (s == CurrentSession) {
                stats.CurrentSession = copy;
            }
        }
        return stats;
    }

    public void SubtractSnapshotCopy(Statistics stats) {
        if (stats == null || stats.m_ID != m_ID) {
            return;
        }

        for (Session s : stats.Sessions) {

            Session local = GetSessionById(s.Id);

            // A session already removed by an earlier subtraction is skipped.
            if (local == null) {
                continue;
            }

            // Given a snapshot with ended session A and current session B, A is removed entirely,
            // while B stays and has the snapshot's B subtracted from it.
            if (s != stats.CurrentSession) {
                Sessions.remove(local);
            }else {
                local.SubtractSnapshotCopy(s);
            }
        }
    }

    public Session GetSessionById(UUID id) {
        for (Session s : Sessions) {
            // id must be non-null, since equals is called on it.
            if (id.equals(s.Id)) {
                return s;
            }
        }
        return null;
    }

    public void StartSession(InstallationSettings installationInfo, Version productVersion) {
        TimeSpan startTime = Timing.Uptime();

        UUID id = UUID.randomUUID();
        // Any previous current session is replaced without being ended and stays in Sessions.
        CurrentSession = new Session(id, installationInfo, productVersion);

        CurrentSession.StartTime = startTime;
        CurrentSession.Runtime = TimeSpan.Zero;
        Sessions.add(CurrentSession);
    }

    public void EndSession() {
        if (CurrentSession != null) {
            CurrentSession.End();
        }
        CurrentSession = null;
    }

    public boolean equals(Object other) {
        if (other instanceof Statistics) {
            return Equals((Statistics)other);
        }
        return false;
    }

    public boolean Equals(Statistics other) {
        if (other == null) {
            return false;
        }

        boolean result = (CurrentSession == null && other.CurrentSession == null) ||
          (CurrentSession != null && other.CurrentSession != null && CurrentSession.Equals(other.CurrentSession));

        if (result && Sessions != null && other.Sessions != null
                 && Sessions.size() == other.Sessions.size()) {
            boolean equal = true;
            // Sessions are compared pairwise by position, so the same sessions in a different
            // order are not equal.
            for (int i = 0; i < Sessions.size(); i++) {
                equal = equal && Sessions.get(i).Equals(other.Sessions.get(i));
            }
            return equal;
        }else {
            return false;
        }
    }

    UUID ID() {
        return m_ID;
    }
}
