package app.purchase

/**
 * One row of the purchase list: the shown title and the product id its buy button purchases.
 */
class ProductItem(val title: String, val productId: String)
