/*
 * Holds one shared set of SM2 domain parameters, built once from Bouncy Castle's named curve
 * sm2p256v1 and returned by Instance().getDomainParameters().
 */
package com.syrifen.sm;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;

public class SM2 {

    private static SM2 instance = new SM2();
    private ECDomainParameters domainParameters = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    public static SM2 Instance() {
        return instance;
    }

    public ECDomainParameters getDomainParameters() {
        return domainParameters;
    }
}
