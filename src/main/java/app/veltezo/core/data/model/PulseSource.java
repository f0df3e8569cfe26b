/*
 * SaveTask writes the constant's name, CAMERA, at the start of every stored line.
 */
package app.veltezo.core.data.model;

/** Where the pulse samples of a measurement come from. */
public enum PulseSource {
    CAMERA
}
