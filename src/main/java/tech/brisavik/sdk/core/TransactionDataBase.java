/*
 * Plain holder of protected transaction fields, with no methods, for subclasses.
 */
package tech.brisavik.sdk.core;

public class TransactionDataBase {
	protected String name;
	protected String type;
	protected String value;
	protected byte[] source;
	protected byte[] binaryData;
	protected String checkValue;
	protected String confirmCodeLength;
}
