/*
 * Stand-in for the Ricoh device platform (DSDK): an event of the device's own authentication.
 */
package jp.co.ricoh.dsdk.auth.service;

public class AuthSetUpEvent {
}
