package org.zalvotix.vpn.core

/** One status pill of a network row: what kind it is and its text. */
class RowChip(val kind: ChipKind, val text: String)
