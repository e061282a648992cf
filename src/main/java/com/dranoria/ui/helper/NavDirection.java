package com.dranoria.ui.helper;

/**
 * Package-private, so it is usable only within com.dranoria.ui.helper.
 */
enum NavDirection {
	main, back;
}
