/*
 * UI models of a station column and its fuels; a fuel's price is nullable and can be reassigned.
 */
package ru.bratanor.carmile.domain.models

data class ColumnInfoDomain(val columnId: String, val columnNumber: String, val columnLocked: Boolean, val postpay: Boolean, val fuels: List<FuelInfoDomain>)

data class FuelInfoDomain(val id: String, val name: String, var price: String?)
