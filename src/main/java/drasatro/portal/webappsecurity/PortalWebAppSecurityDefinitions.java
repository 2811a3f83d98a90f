/*
 * Constants shared by the security factory: Base64-encoded key, fixed IV and additional data, plus
 * the cipher, key and hash algorithm names.
 */
package drasatro.portal.webappsecurity;

interface PortalWebAppSecurityDefinitions {
    
    public static final String KEY = "tFMFKaVsKpEnVGCBlr183/+qYjBj3BVBBz/VHEQXVCM=";
    public static final String IV = "xkNTns+G8QGbBhQQ";
    public static final String AAD = "tcpz5z8br2eq/03E";
    public static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
    public static final String SECRET_KEY_ALGORIHM = "AES";
    public static final String HASH_ALGORITHM = "SHA3-256";

}
