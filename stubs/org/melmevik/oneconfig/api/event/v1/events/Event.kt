// Stand-in for OneConfig's event marker type (the maker's library, not served): anything EventManager posts.
package org.melmevik.oneconfig.api.event.v1.events

interface Event
