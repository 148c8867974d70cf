package kim.jeonghyeon.auth

interface SignDigestApi {
    suspend fun signUpHashed(signId: String, ha1: String, extra: String?)

    /**
     * Asks for a challenge; its realm and nonce are in the response kept by setResponse.
     */
    suspend fun getNonce()

    /**
     * @param authorization "Digest username=..., realm=..., nonce=..., uri=..., response=..."
     */
    suspend fun signIn(authorization: String)

    suspend fun signOut()
}
