/*
 * Records who reached the server from which address by listening for repository item events and
 * successful authentication events. accepts narrows delivery to those two event types, and inspect
 * dispatches on the concrete type. Both paths pull address, user id and user agent plus the event
 * date, then funnel through store. store builds a UITMessage and forwards it to the injected "h2"
 * UserIPTracker only when creation yields non-null.
 */
package com.telralix.nexus.licensing.api.access;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.auth.NexusAuthenticationEvent;
import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.nexus.proxy.events.RepositoryItemEvent;
import org.sonatype.plexus.appevents.Event;

@Named("UserIPEventInspector")
@Singleton
public class UserIPEventInspector
    implements EventInspector
{
    @Inject
    @Named("h2")
    private UserIPTracker usersIpTracker;

    public UserIPEventInspector() {
    }

    public boolean accepts(Event<?> evt) {
        return evt instanceof RepositoryItemEvent || evt instanceof NexusAuthenticationEvent;
    }

    public void inspect(Event<?> evt) {
        if (evt instanceof RepositoryItemEvent) {
            inspectRepositoryItemEvent((RepositoryItemEvent) evt);
        }
        else if (evt instanceof NexusAuthenticationEvent) {
            inspectAuthenticationEvent((NexusAuthenticationEvent) evt);
        }
    }

    protected void inspectRepositoryItemEvent(final RepositoryItemEvent evt) {
        // Values come from the request context by key; a missing key yields null, and a non-String
        // value would fail the cast with ClassCastException.
        final Map<String, Object> context = evt.getItemContext();
        store(
            (String) context.get("request.address"),
            (String) context.get("request.user"),
            (String) context.get("request.agent"),
            evt.getEventDate()
        );
    }

    protected void inspectAuthenticationEvent(final NexusAuthenticationEvent evt) {
        // Failed logins are not recorded, so only authenticated users reach the tracker from this
        // path.
        if (evt.isSuccessful()) {
            store(
                evt.getClientInfo().getRemoteIP(),
                evt.getClientInfo().getUserid(),
                evt.getClientInfo().getUserAgent(),
                evt.getEventDate()
            );
        }
    }

    private void store(final String remoteIP, final String userid, final String userAgent, final Date timestamp) {
        UITMessage message = UITMessage.create(remoteIP, userid, userAgent, timestamp);
        // A null message from create is skipped here rather than passed on.
        if (message != null) {
            usersIpTracker.store(message);
        }
    }

}
