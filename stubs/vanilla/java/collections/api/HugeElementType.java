/*
 * Stand-in for HugeCollections' vanilla.java.collections.api.HugeElementType (no package registry
 * serves HugeCollections).
 */
package vanilla.java.collections.api;

public enum HugeElementType {
	BeanImpl
}
