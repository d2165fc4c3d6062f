// Part of the server replacement (see ReplacementServer): accounts (made by createAccount), login
// sessions by login key, the session user's profile, and password-reset requests.
package xmodserver;

import com.protocol.model.ProductApi;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class AccountCalls {
    public static final int WRONG_PASSWORD = 1026;
    public static final int NO_SUCH_EMAIL = 1028;
    public static final int EMAIL_EXISTS = 1003;
    public static final int NOT_LOGGED_IN = 1001;

    private static class Account {
        String password;
        ProductApi.UserProfile profile;
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
    private final AtomicLong nextUin = new AtomicLong(10001);
    /** The emails for which a password reset was asked, in order. */
    public final List<String> resetRequests = new CopyOnWriteArrayList<String>();

    public AccountCalls(ReplacementServer server) {
        server.register("createAccount", body -> {
            ProductApi.CreateAccountReq req = ProductApi.CreateAccountReq.parseFrom(body);
            long uin = create(req.getEmail(), req.getPassword(), req.getNickname());
            return ProductApi.CreateAccountRes.newBuilder().setResult(uin < 0 ? EMAIL_EXISTS : 0).setUin(Math.max(uin, 0)).build();
        });
        server.register("login", body -> {
            ProductApi.LoginReq req = ProductApi.LoginReq.parseFrom(body);
            Account account = accounts.get(req.getAccount().trim().toLowerCase());
            if (account == null) {
                return ProductApi.LoginRes.newBuilder().setResult(NO_SUCH_EMAIL).build();
            }
            if (!account.password.equals(req.getPassword())) {
                return ProductApi.LoginRes.newBuilder().setResult(WRONG_PASSWORD).build();
            }
            String key = UUID.randomUUID().toString();
            sessions.put(key, account.profile.getUin());
            return ProductApi.LoginRes.newBuilder().setResult(0).setLoginKey(key).setUser(account.profile).build();
        });
        server.register("userInfo", body -> {
            Long uin = uinOf(ProductApi.UserInfoReq.parseFrom(body).getLoginKey());
            ProductApi.UserProfile profile = uin == null ? null : profileOf(uin);
            if (profile == null) {
                return ProductApi.UserInfoRes.newBuilder().setResult(NOT_LOGGED_IN).build();
            }
            return ProductApi.UserInfoRes.newBuilder().setResult(0).setUser(profile).build();
        });
        server.register("requestPasswordReset", body -> {
            String email = ProductApi.PasswordResetReq.parseFrom(body).getEmail().trim().toLowerCase();
            if (!accounts.containsKey(email)) {
                return ProductApi.PasswordResetRes.newBuilder().setResult(NO_SUCH_EMAIL).build();
            }
            resetRequests.add(email);
            System.out.println("password reset mail for " + email);
            return ProductApi.PasswordResetRes.newBuilder().setResult(0).build();
        });
        registerProfileCalls(server);
    }

    /** Makes an account; its uin, or -1 when the email has one already. */
    public long create(String email, String password, String nickname) {
        Account account = new Account();
        account.password = password;
        long uin = nextUin.getAndIncrement();
        account.profile = ProductApi.UserProfile.newBuilder().setUin(uin).setEmail(email).setNickname(nickname)
                .setSex(ProductApi.SexType.XXSex_NotSpecified.getNumber()).build();
        return accounts.putIfAbsent(email.trim().toLowerCase(), account) == null ? uin : -1;
    }

    /** The uin of a session's user, or null for an unknown login key; for the calls that need a login. */
    public Long uinOf(String loginKey) {
        return sessions.get(loginKey);
    }

    public ProductApi.UserProfile profileOf(long uin) {
        Account account = accountOf(uin);
        return account == null ? null : account.profile;
    }

    // ---- Profiles and passwords: updateProfile, changePassword; avatars are files of the server's folder.
    public static final int LOGIN_EXPIRED = 1002;
    public static final int NICKNAME_ILLEGAL = 1005;
    public static final int NICKNAME_TAKEN = 1007;

    private void registerProfileCalls(final ReplacementServer server) {
        server.register("updateProfile", body -> {
            ProductApi.UpdateProfileReq req = ProductApi.UpdateProfileReq.parseFrom(body);
            Account account = accountOf(uinOf(req.getLoginKey()));
            if (account == null) {
                return ProductApi.UpdateProfileRes.newBuilder().setResult(LOGIN_EXPIRED).build();
            }
            ProductApi.UserProfile.Builder profile = account.profile.toBuilder();
            if (req.hasNickname()) {
                String nickname = req.getNickname().trim();
                if (nickname.isEmpty() || nickname.length() > 20) {
                    return ProductApi.UpdateProfileRes.newBuilder().setResult(NICKNAME_ILLEGAL).build();
                }
                for (Account other : accounts.values()) {
                    if (other != account && other.profile.getNickname().equalsIgnoreCase(nickname)) {
                        return ProductApi.UpdateProfileRes.newBuilder().setResult(NICKNAME_TAKEN).build();
                    }
                }
                profile.setNickname(nickname);
            }
            if (req.hasSex() && req.getSex() != ProductApi.SexType.XXSex_None) {
                profile.setSex(req.getSex().getNumber());
            }
            if (req.hasAvatar() && req.getAvatar().hasData()) {
                String name = "avatar_" + profile.getUin() + "_" + System.nanoTime() + ".jpg";
                java.nio.file.Files.write(new java.io.File(server.filesDir, name).toPath(), req.getAvatar().getData().toByteArray());
                profile.setHeadImg(server.fileUrl(name));
            }
            account.profile = profile.build();
            return ProductApi.UpdateProfileRes.newBuilder().setResult(0).build();
        });
        server.register("changePassword", body -> {
            ProductApi.ChangePasswordReq req = ProductApi.ChangePasswordReq.parseFrom(body);
            Account account = accountOf(uinOf(req.getLoginKey()));
            if (account == null) {
                return ProductApi.ChangePasswordRes.newBuilder().setResult(LOGIN_EXPIRED).build();
            }
            if (!account.password.equals(req.getOldPassword())) {
                return ProductApi.ChangePasswordRes.newBuilder().setResult(WRONG_PASSWORD).build();
            }
            account.password = req.getNewPassword();
            return ProductApi.ChangePasswordRes.newBuilder().setResult(0).build();
        });
    }

    private Account accountOf(Long uin) {
        for (Account account : accounts.values()) {
            if (uin != null && account.profile.getUin() == uin) {
                return account;
            }
        }
        return null;
    }
}
