/*
 * Holds a tenant's numeric id, name and role string.
 */
package io.cytabex.app.data

data class Tenant(val id: Long, val name: String, val role: String)
