/*
 * Declares no members; implementing it only marks a type.
 */
package us.renmeto.listeners;

public interface Selectable {

}
