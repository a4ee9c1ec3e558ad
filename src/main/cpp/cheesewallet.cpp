/*
 * libcheesewallet: MainActivity 의 JNI 메서드 뒤에 있는 secp256k1 금고
 * 프로세스 동안 하나의 개인 키를 갖고, 생체 인증 토큰이 검증될 때까지 잠겨 있습니다.
 * 곡선 연산은 libsecp256k1, SHA-256 / HMAC / 난수는 OpenSSL libcrypto 가 맡습니다.
 */
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <secp256k1.h>

#include <cctype>
#include <mutex>
#include <string>

namespace {

const char kTokenPrefix[] = "cheese_vault_";

struct Vault {
    secp256k1_context *ctx = nullptr;
    unsigned char seckey[32];
    secp256k1_pubkey pubkey;
    bool unlocked = false;
};

std::mutex vaultMutex;

// 처음 쓸 때 난수로 개인 키를 만든다 (vaultMutex 를 잡은 채로 호출)
Vault &vault() {
    static Vault v;
    if (v.ctx == nullptr) {
        v.ctx = secp256k1_context_create(SECP256K1_CONTEXT_NONE);
        while (RAND_bytes(v.seckey, sizeof v.seckey) != 1 || !secp256k1_ec_seckey_verify(v.ctx, v.seckey)
                || !secp256k1_ec_pubkey_create(v.ctx, &v.pubkey, v.seckey)) {
        }
    }
    return v;
}

std::string hex(const unsigned char *data, size_t len) {
    static const char digits[] = "0123456789abcdef";
    std::string out;
    for (size_t i = 0; i < len; i++) {
        out += digits[data[i] >> 4];
        out += digits[data[i] & 0x0f];
    }
    return out;
}

std::string publicKeyHex(Vault &v) {
    unsigned char out[33];
    size_t len = sizeof out;
    secp256k1_ec_pubkey_serialize(v.ctx, out, &len, &v.pubkey, SECP256K1_EC_COMPRESSED);
    return hex(out, len);
}

// 자바 문자열의 표준 UTF-8 바이트 (JNI 의 modified UTF-8 이 아닌)
std::string utf8Bytes(JNIEnv *env, jstring text) {
    jclass stringClass = env->GetObjectClass(text);
    jmethodID getBytes = env->GetMethodID(stringClass, "getBytes", "(Ljava/lang/String;)[B");
    auto bytes = (jbyteArray) env->CallObjectMethod(text, getBytes, env->NewStringUTF("UTF-8"));
    std::string out(env->GetArrayLength(bytes), '\0');
    env->GetByteArrayRegion(bytes, 0, (jsize) out.size(), reinterpret_cast<jbyte *>(&out[0]));
    return out;
}

// "cheese_vault_" 뒤에 밀리초 시각(숫자)만 오는 토큰
bool isVaultToken(const std::string &token) {
    size_t prefix = sizeof kTokenPrefix - 1;
    if (token.size() <= prefix || token.compare(0, prefix, kTokenPrefix) != 0) {
        return false;
    }
    for (size_t i = prefix; i < token.size(); i++) {
        if (!isdigit(static_cast<unsigned char>(token[i]))) {
            return false;
        }
    }
    return true;
}

jstring toJava(JNIEnv *env, const std::string &s) {
    return env->NewStringUTF(s.c_str());
}

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL
Java_com_example_cheesewallet_MainActivity_stringFromJNI(JNIEnv *env, jobject) {
    return toJava(env, "libcheesewallet 1.0 (secp256k1)");
}

JNIEXPORT jstring JNICALL
Java_com_example_cheesewallet_MainActivity_getCheeseWalletStatus(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> lock(vaultMutex);
    Vault &v = vault();
    return toJava(env, std::string("{\"vault\":\"") + (v.unlocked ? "unlocked" : "locked")
            + "\",\"publicKey\":\"" + publicKeyHex(v) + "\"}");
}

JNIEXPORT jstring JNICALL
Java_com_example_cheesewallet_MainActivity_signTxNative(JNIEnv *env, jobject, jstring txData) {
    std::string data = txData == nullptr ? "" : utf8Bytes(env, txData);
    if (data.empty()) {
        return toJava(env, "{\"error\":\"empty transaction data\"}");
    }
    unsigned char hash[SHA256_DIGEST_LENGTH];
    SHA256(reinterpret_cast<const unsigned char *>(data.data()), data.size(), hash);

    std::lock_guard<std::mutex> lock(vaultMutex);
    Vault &v = vault();
    secp256k1_ecdsa_signature signature;
    unsigned char compact[64];
    secp256k1_ecdsa_sign(v.ctx, &signature, hash, v.seckey, nullptr, nullptr);
    secp256k1_ecdsa_signature_serialize_compact(v.ctx, compact, &signature);
    return toJava(env, "{\"hash\":\"" + hex(hash, sizeof hash) + "\",\"signature\":\"" + hex(compact, sizeof compact)
            + "\",\"publicKey\":\"" + publicKeyHex(v) + "\"}");
}

JNIEXPORT jstring JNICALL
Java_com_example_cheesewallet_MainActivity_verifyBiometricTokenNative(JNIEnv *env, jobject, jstring token) {
    if (token == nullptr) {
        return toJava(env, "");
    }
    std::string text = utf8Bytes(env, token);
    if (!isVaultToken(text)) {
        return toJava(env, "");
    }
    std::lock_guard<std::mutex> lock(vaultMutex);
    Vault &v = vault();
    unsigned char session[32];
    unsigned int len = sizeof session;
    HMAC(EVP_sha256(), v.seckey, sizeof v.seckey, reinterpret_cast<const unsigned char *>(text.data()), text.size(),
            session, &len);
    v.unlocked = true;
    return toJava(env, hex(session, len));
}

}
