/*
 * Logger subclass that adds nothing of its own.
 */
package com.tormerio.APlus.logging;

import com.tormerio.util.Logger;

public class APlusLogger extends Logger {

}
