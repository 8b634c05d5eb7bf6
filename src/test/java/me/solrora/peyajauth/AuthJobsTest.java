/*
 * Drives the plugin end to end through ProxyHarness: each test writes its configs, starts the
 * proxy, types console lines as players (join, say, quit, tab, kick) and waits for what the proxy
 * prints, sometimes also checking the plugin's task maps, its API or the SQLite tables. Each run
 * call moves the harness cursor to the end of the output, so later awaits match only lines printed
 * since that run, in any order among themselves. Two tests call onPostLogin on a fresh
 * ProxyConnectionListener after the player has quit, to check that a late account lookup does
 * nothing for someone who has gone.
 */
package me.solrora.peyajauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import me.solrora.peyajauth.api.SolroraAuthVelocityAPI;
import me.solrora.peyajauth.listener.ProxyConnectionListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plugin as players do it on the stand-in proxy. */
class AuthJobsTest {

    /**
     * The 30 s timeout in CONFIG becomes 3 s, so the timeout kick lands inside await's 10 s
     * window; the replace needs the exact text "login-timeout: 30", and if CONFIG's spacing
     * changes the timeout stays at 30 and the timeout tests fail.
     */
    private static final String QUICK_TIMEOUT = ProxyHarness.CONFIG.replace("login-timeout: 30", "login-timeout: 3");

    /**
     * Returns the same harness with alice registered as secret123, still connected and
     * authenticated, so a caller that wants a password login must quit and rejoin first.
     */
    private static ProxyHarness registered(ProxyHarness h) throws Exception {
        // The title comes once the auth phase, with its timeout, has begun.
        h.run("join alice").await("[alice] title: peyajAuth");
        // Awaiting the lobby connection rather than the success message makes sure her move out of
        // limbo is done before the caller goes on.
        h.run("say alice /register secret123 secret123").await("[alice] connected to lobby");
        return h;
    }

    @Test
    void anUnregisteredPlayerIsHeldInLimboPromptedAndKickedAtTheTimeout(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = new ProxyHarness(dir, "config.yml", QUICK_TIMEOUT)) {
            h.run("join alice").await("[alice] connected to auth-limbo");
            Player alice = h.player("alice");
            // These awaits share the cursor set by the join, so they prove each line came after
            // the join but not their order.
            h.await("[alice] title: peyajAuth | Are you premium? Choose YES or NO in chat");
            h.await("[alice] Do you own a premium (Mojang/Microsoft) account?");
            h.await("▶ YES");
            // With QUICK_TIMEOUT the kick arrives about 3 s after the auth phase starts.
            h.await("[alice] disconnected: Authentication timeout.");

            // An account lookup that finishes only after she left starts no auth phase for her.
            new ProxyConnectionListener(h.plugin()).onPostLogin(new PostLoginEvent(alice));
            // An empty run only moves the cursor, so assertNone sees just the output of the late
            // onPostLogin during its 1 s wait.
            h.run().assertNone("[alice]", 1000);
            assertFalse(h.plugin().getReminderTasks().containsKey(alice.getUniqueId()));
        }
    }

    @Test
    void registerChecksThePasswordsThenStoresTheAccountAndLetsThePlayerIn(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = new ProxyHarness(dir)) {
            h.run("join alice").await("[alice] title: peyajAuth");
            // Both passwords are 9 characters, so the length rule passes and only the mismatch can
            // give this reply.
            h.run("say alice /register secret123 secret124").await("[alice] Passwords do not match.");
            // "short" has 5 characters, under the 8 that the reply names.
            h.run("say alice /register short short").await("[alice] Password must be between 8 and 64 characters.");
            h.run("say alice /register secret123 secret123").await("[alice] Registration successful! Automatically logged in.");
            h.await("[alice] connected to lobby");
            UUID uuid = h.player("alice").getUniqueId();
            assertTrue(h.plugin().getAuthenticatedPlayers().contains(uuid));
            assertFalse(h.plugin().getTimeoutTasks().containsKey(uuid));
            // The "$2" prefix matches the bcrypt algorithm CONFIG selects.
            assertTrue(h.plugin().getDatabase().getAccount("alice").get().passwordHash().startsWith("$2"));
            // awaitRows polls because the history row may be written after the chat reply; it
            // expects exactly one row, REGISTER.
            h.awaitRows("SELECT action FROM peyajauth_history WHERE username = 'alice'", "REGISTER");

            // The rejoin starts a new auth phase, and a second register under the stored name is
            // refused.
            h.run("quit alice", "join alice", "say alice /register secret123 secret123")
                    .await("[alice] This account is already registered. Please login.");
        }
    }

    @Test
    void loginRefusesAWrongPasswordAndLetsTheRightOneIn(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = registered(new ProxyHarness(dir))) {
            // After the rejoin she must log in, and a wrong password must also write a
            // FAILED_LOGIN history row.
            h.run("quit alice", "join alice", "say alice /login wrong-password").await("[alice] Incorrect password.");
            h.awaitRows("SELECT action FROM peyajauth_history WHERE action = 'FAILED_LOGIN'", "FAILED_LOGIN");
            h.run("say alice /login secret123").await("[alice] Login successful! Welcome back.");
            h.await("[alice] connected to lobby");
            h.awaitRows("SELECT action FROM peyajauth_history WHERE action = 'LOGIN'", "LOGIN");
            // With a single user row, "1" means the login stored a session token.
            h.awaitRows("SELECT session_token IS NOT NULL FROM peyajauth_users", "1");
            h.run("say alice /login secret123").await("[alice] You are already authenticated.");
        }
    }

    @Test
    void aSessionResumesFromTheSameAddressUntilLogout(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = registered(new ProxyHarness(dir))) {
            h.run("quit alice", "join alice", "say alice /login secret123").await("[alice] connected to lobby");
            // A rejoin from the same address resumes the stored session without a password.
            h.run("quit alice", "join alice").await("[alice] Session resumed! Automatically logged in.");
            h.await("[alice] connected to lobby");
            Player gone = h.player("alice");
            h.run("quit alice");
            // A lookup that finishes only after she left resumes no session for her.
            new ProxyConnectionListener(h.plugin()).onPostLogin(new PostLoginEvent(gone));
            h.assertNone("[alice]", 1000);
            assertFalse(h.plugin().getAuthenticatedPlayers().contains(gone.getUniqueId()));
            h.run("join alice 10.0.0.2").await("[alice] Please log in using: /login <password>");
            // A wait of 0 ms checks only the lines already printed since this run.
            h.assertNone("Session resumed", 0);
            h.run("quit alice", "join alice").await("[alice] Session resumed!");
            h.run("say alice /logout").await("[alice] You have been logged out.");
            // After /logout the same address no longer resumes the session.
            h.run("quit alice", "join alice").await("[alice] Please log in using: /login <password>");
            h.assertNone("Session resumed", 0);
        }
    }

    @Test
    void theCaptchaCodeMustBeSolvedBeforeRegisterOrLogin(@TempDir Path dir) throws Exception {
        // The appended captcha section turns the captcha on and keeps every other CONFIG value.
        try (ProxyHarness h = new ProxyHarness(dir, "config.yml", ProxyHarness.CONFIG + "captcha:\n  enabled: true\n")) {
            String prompt = h.run("join alice").await("[alice] Please verify you are human. Type: /captcha ");
            // The code is the prompt's last word, after its final space.
            String code = prompt.substring(prompt.lastIndexOf(' ') + 1);
            h.run("say alice /register secret123 secret123").await("[alice] You must solve the captcha first");
            h.run("say alice /login secret123").await("[alice] You must solve the captcha first");
            h.run("say alice /captcha wrong!").await("[alice] Incorrect captcha code. Please try again.");
            // Flipping the code's case and still being accepted shows the check ignores case; for
            // a code with no letters both forms equal the code, and the step only checks an exact
            // match.
            String otherCase = code.equals(code.toLowerCase()) ? code.toUpperCase() : code.toLowerCase();
            h.run("say alice /captcha " + otherCase).await("[alice] Captcha solved! You may now register or log in.");
            h.run("say alice /register secret123 secret123").await("[alice] Registration successful!");
        }
    }

    @Test
    void changePasswordNeedsTheOldOneAndReplacesIt(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = new ProxyHarness(dir)) {
            // Before authentication /changepassword is blocked like any other command.
            h.run("join alice", "say alice /changepassword secret123 newsecret1")
                    .await("[alice] You must authenticate before executing commands.");
            h.run("say alice /register secret123 secret123").await("[alice] connected to lobby");
            h.run("say alice /changepassword wrong-old newsecret1").await("[alice] Incorrect current password.");
            // The old password is right here, so only the 5-character new one can cause the
            // refusal.
            h.run("say alice /changepassword secret123 short").await("[alice] Password must be between 8 and 64 characters.");
            h.run("say alice /changepassword secret123 newsecret1").await("[alice] Password successfully updated!");
            // After the change the old password fails, and the new one logs her in.
            h.run("say alice /logout", "say alice /login secret123").await("[alice] Incorrect password.");
            h.run("say alice /login newsecret1").await("[alice] Login successful!");
        }
    }

    @Test
    void logoutClearsTheSessionAndRestartsTheAuthPhase(@TempDir Path dir) throws Exception {
        // QUICK_TIMEOUT lets the auth phase that /logout restarts end in a kick within await's
        // window.
        try (ProxyHarness h = registered(new ProxyHarness(dir, "config.yml", QUICK_TIMEOUT))) {
            h.run("quit alice", "join alice", "say alice /login secret123").await("[alice] Login successful!");
            // A login sets session_expiry above 0; /logout must reset it to 0.
            h.awaitRows("SELECT session_expiry > 0 FROM peyajauth_users", "1");
            h.run("say alice /logout").await("[alice] You have been logged out. Please log in again.");
            h.await("[alice] Please log in using: /login <password>");
            h.awaitRows("SELECT session_expiry FROM peyajauth_users", "0");
            assertFalse(h.plugin().getAuthenticatedPlayers().contains(h.player("alice").getUniqueId()));
            h.await("[alice] disconnected: Authentication timeout.");
        }
    }

    @Test
    void premiumVerifyMakesAPremiumAccountThatOnlineModeLetsIn(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = new ProxyHarness(dir)) {
            // Running /premiumverify disconnects bob and asks him to rejoin.
            h.run("join bob", "say bob /premiumverify").await("[bob] disconnected: Premium Verification Please rejoin");
            // The premium flag on the join lets the rejoin pass online mode, which creates and
            // signs in his premium account.
            h.run("join bob premium").await("[bob] ✔ Premium account verified and registered!");
            h.await("[bob] connected to lobby");
            h.awaitRows("SELECT is_premium FROM peyajauth_users WHERE username = 'bob'", "1");
            h.run("say bob /logout").await("[bob] Premium players cannot log out.");
            h.run("quit bob", "join bob premium").await("[bob] Welcome back, premium player! Automatically logged in.");
            // Once bob is premium, a join without the premium flag is refused.
            h.run("quit bob", "join bob").await("[bob] disconnected: Online mode authentication failed");

            // alice has a password account, so after logging out she is refused /premiumverify.
            registered(h).run("say alice /logout", "say alice /premiumverify")
                    .await("[alice] You already have an account. Please use /login <password> instead.");
        }
    }

    @Test
    void anUnauthenticatedPlayerIsKeptFromChatCommandsTabAndOtherServers(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = new ProxyHarness(dir)) {
            h.run("join alice").await("[alice] title: peyajAuth");
            h.run("say alice hello").await("[alice] You must authenticate before using the chat.");
            h.assertNone("alice: hello", 0);
            h.run("say alice /logout").await("[alice] You must authenticate before executing commands.");
            // While unauthenticated, tab on "/" gives an empty suggestion list.
            assertEquals("[alice] suggestions: ", h.run("tab alice /").await("[alice] suggestions:"));
            // The empty run moves the cursor, so the next await sees only output from the
            // connection request.
            h.run();
            h.player("alice").createConnectionRequest(h.proxy.getServer("lobby").get()).fireAndForget();
            h.await("[alice] You must authenticate before changing servers!");

            UUID uuid = h.player("alice").getUniqueId();
            // The timeout task exists during the auth phase, and the kick must remove it together
            // with the reminder task.
            assertTrue(h.plugin().getTimeoutTasks().containsKey(uuid));
            h.run("kick alice Server closed").await("[alice] disconnected: Disconnected from authentication gateway: Server closed");
            assertFalse(h.plugin().getTimeoutTasks().containsKey(uuid));
            assertFalse(h.plugin().getReminderTasks().containsKey(uuid));

            // registered(h) rejoins and authenticates alice, after which tab completion works
            // normally.
            assertEquals("[alice] suggestions: /register", registered(h).run("tab alice /reg").await("[alice] suggestions:"));
            h.run("say alice hello").await("alice: hello");
        }
    }

    @Test
    void aJoinIsDeniedWhenTheDatabaseCannotBeReached(@TempDir Path dir) throws Exception {
        // Opening and closing a server socket on port 0 yields a port that was free, so nothing
        // listens there when the plugin connects.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The 1 s connection timeout makes the failed connect surface well within await's 10 s.
        String database = "type: mariadb\nmysql:\n  host: 127.0.0.1\n  port: " + closedPort + "\npool:\n  connection-timeout-ms: 1000\n";
        try (ProxyHarness h = new ProxyHarness(dir, "database.yml", database)) {
            h.run("join alice").await("[alice] disconnected: Could not verify your account. Please try again later.");
        }
    }

    @Test
    void theApiReportsAndChangesAuthentication(@TempDir Path dir) throws Exception {
        try (ProxyHarness h = new ProxyHarness(dir)) {
            SolroraAuthVelocityAPI api = h.plugin().getAPI();
            // The limbo is on under the harness's default configs.
            assertTrue(api.isLimboEnabled());
            h.run("join alice").await("[alice] title: peyajAuth");
            Player alice = h.player("alice");
            assertFalse(api.isAuthenticated(alice.getUniqueId()));
            // isRegistered answers through a future; it is false before any registration.
            assertFalse(api.isRegistered("alice").get());

            // The empty run sets the cursor so the lobby await matches only output after
            // forceAuthenticate.
            h.run();
            api.forceAuthenticate(alice);
            h.await("[alice] connected to lobby");
            // After forceAuthenticate, alice's UUID is the only one in the authenticated set.
            assertEquals(Set.of(alice.getUniqueId()), api.getAuthenticatedPlayers());
            assertFalse(h.plugin().getTimeoutTasks().containsKey(alice.getUniqueId()));
            api.forceDeauthenticate(alice);
            assertFalse(api.isAuthenticated(alice.getUniqueId()));

            // Registration still works afterwards, so the forced authentication created no
            // account.
            h.run("say alice /register secret123 secret123").await("[alice] Registration successful!");
            // Looking up "ALICE" finds the account stored as alice, so name lookups ignore case.
            assertTrue(api.isRegistered("ALICE").get());
        }
    }
}
