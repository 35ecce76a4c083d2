/*
 * Holds a single boolean status field in a @Managed class.
 */
package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.annotation.Managed;

@Managed
final class StatusFlag {

    boolean status;

}
