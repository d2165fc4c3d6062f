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
        return loginKey == null ? null : sessions.get(loginKey);
    }

    private ProductApi.UserProfile profileOf(long uin) {
        for (Account account : accounts.values()) {
            if (account.profile.getUin() == uin) {
                return account.profile;
            }
        }
        return null;
    }
}
