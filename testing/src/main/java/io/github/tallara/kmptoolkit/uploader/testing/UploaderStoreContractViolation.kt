package io.github.tallara.kmptoolkit.uploader.testing

/**
 * Thrown by a contract assertion when a store breaks a checked behavior;
 * an [AssertionError].
 */
public class UploaderStoreContractViolation(message: String) : AssertionError(message)
