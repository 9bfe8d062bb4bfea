/*
 * These are the shapes Gson parses from the fuel service: a column with its products, and a price
 * entry whose price stays a string.
 */
package ru.bratanor.carmile.data.remote.models_fuels

data class ColumnInfoBenzuber(val columnId: Int, val columnNumber: Int, val columnLocked: Boolean, val postpay: Boolean, val products: List<ProductBenzuber>)

data class ProductBenzuber(val productId: String, val productName: String, val productPrice: Double)

data class FuelPriceFuelUp(val id: String, val price: String)

/**
 * Returns the first entry with a matching id, or null.
 */
fun findFuelById(list: List<FuelPriceFuelUp>, id: String) = list.find { it.id == id }
