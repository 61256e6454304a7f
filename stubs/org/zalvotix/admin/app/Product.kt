/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.app): the products a server mark can show.
 */
package org.zalvotix.admin.app

/** The maker's products that a network row can be marked with. */
enum class Product { ZALVOTIX, BACKUP }
