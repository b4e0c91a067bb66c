/*
 * An empty final class in the app package that declares no members.
 */
package net.elvodor.mobile;

public final class MobileActivity$$ExternalSyntheticBackport0 {}
