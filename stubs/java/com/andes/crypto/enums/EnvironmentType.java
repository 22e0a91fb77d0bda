// Stand-in for the vendor key-management SDK's environment choice (com.andes.crypto), as
// net.selvarel.KmsCrypto names it.
package com.andes.crypto.enums;

public enum EnvironmentType {
    PRODUCT
}
