/* Stand-in for the key-management SDK's environments (com.andes.crypto). */
package com.andes.crypto.enums;

public enum EnvironmentType {
    TEST,
    PRODUCT
}
