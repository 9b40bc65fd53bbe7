/*
 * Pairs an integer id with a text label, compared by value.
 */
package com.rennono.nasagant.data

data class ServiceItem(val id: Int, val label: String)
