// Stand-in for OneConfig's annotation for a value that is saved but has no option of its own.
package org.melmevik.oneconfig.api.config.v1.annotations

annotation class Include
