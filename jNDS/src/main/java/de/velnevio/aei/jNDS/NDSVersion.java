/*
 * Lists the protocol choices nds_try, nds_v1 and nds_v2.
 */
package de.velnevio.aei.jNDS;

public enum NDSVersion {
    nds_try,
    nds_v1,
    nds_v2
}
