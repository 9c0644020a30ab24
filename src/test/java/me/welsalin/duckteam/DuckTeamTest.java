package me.welsalin.duckteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** DuckTeam as the stand-in server loads it, driven by the console start's lines. */
class DuckTeamTest {
    /**
     * A fresh folder per test, so no teams carry over from another test.
     */
    @TempDir
    File folder;
    /**
     * Every printed line, the players' and the console's alike, in order. last() and the tab and
     * papi checks read its end.
     */
    private final List<String> out = new ArrayList<>();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // Each call builds a new server and points Bukkit's static calls at it.
        // teamsSurviveRestart calls this again to restart on the same folder.
        server = new StandInServer(folder, out::add);
        // Added before load, so isPluginEnabled already reports it while the plug-in enables.
        server.plugins.add("PlaceholderAPI");
        server.load();
    }

    private void run(String... lines) {
        for (String line : lines) server.handle(line);
    }

    private String said(String name) {
        // Holds only the messages sent to this player object, so a player who quits and joins
        // again starts with an empty list. A name that is not online throws NullPointerException
        // here.
        return String.join("\n", ((StandInPlayer) server.getPlayer(name)).messages);
    }

    private String last() { return out.get(out.size() - 1); }

    private Path teamsFile() { return folder.toPath().resolve("plugins/DuckTeam/teams.yml"); }

    private void redWithMemberB() {
        // Afterwards A owns Red, B is a member, and both stay online.
        run("join A", "join B", "A /team create Red", "A /team invite B", "B /team accept");
    }

    @Test
    void helpWithNoArguments() {
        run("join A", "A /team");
        assertTrue(said("A").contains("=== HƯỚNG DẪN HỆ THỐNG DUCKTEAM ==="));
    }

    @Test
    void create() throws Exception {
        run("join A", "A /team create Red");
        assertTrue(said("A").contains("Tạo tổ đội §bRed§a thành công!"));
        assertTrue(Files.readString(teamsFile()).contains("owner: " + server.getPlayer("A").getUniqueId()));
    }

    @Test
    void inviteThenAccept() {
        redWithMemberB();
        assertTrue(said("A").contains("Đã gửi lời mời gia nhập đội Red đến B"));
        assertTrue(said("B").contains("Team §bRed\n§a§l  [ĐỒNG Ý]  §f§7hoặc§c§l  [TỪ CHỐI]  "));
        assertTrue(said("B").contains("Gia nhập thành công vào nhóm §bRed"));
        assertTrue(said("A").contains("Thành viên mới B đã gia nhập nhóm!"));
        // A is already in Red, so the accept is refused with the already-in-a-team message.
        run("A /team invite A", "A /team accept");
        assertTrue(said("A").contains("Bạn đã ở trong đội Red rồi, hãy rời đội trước!"));
    }

    @Test
    void inviteThenDeny() {
        run("join A", "join B", "A /team create Red", "A /team invite B", "B /team deny");
        assertTrue(said("A").contains("B đã bấm từ chối lời mời"));
        run("B /team accept");
        assertTrue(said("B").contains("Bạn không có lời mời gia nhập tổ đội nào hiện tại!"));
    }

    @Test
    void teamChatTextReachesMembersOnly() {
        redWithMemberB();
        run("join C", "A /team chat xin chao");
        assertTrue(said("B").contains("§3[Red Chat] §bA§f: xin chao"));
        assertFalse(said("C").contains("xin chao"));
    }

    @Test
    void toggledChatGoesToTeamUntilQuit() {
        redWithMemberB();
        // With no text, /team chat switches A's plain chat lines over to team chat.
        run("join C", "A /team chat", "A xin chao");
        assertTrue(said("B").contains("§3[Red Chat] §bA§f: xin chao"));
        assertFalse(said("C").contains("xin chao"));
        // Quitting drops that switch. After rejoining, A's line is broadcast by the server as
        // ordinary chat.
        run("quit A", "join A", "A xin chao lan nua");
        assertTrue(said("C").contains("<A> xin chao lan nua"));
    }

    @Test
    void leavePassesOwnershipThenDisbands() throws Exception {
        redWithMemberB();
        // Once the owner leaves, B holds Red, so B may switch PvP.
        run("A /team leave", "B /team pvp");
        assertTrue(said("B").contains("Đội trưởng đã §aBẬT"));
        run("B /team leave");
        assertTrue(said("B").contains("Đội đã được giải tán hoàn toàn."));
        // When the last member leaves, the team is removed from teams.yml as well.
        assertFalse(Files.readString(teamsFile()).contains("Red"));
    }

    @Test
    void pvpIsOwnersAndCancelsHitsWhileOff() {
        redWithMemberB();
        // PvP starts off. B is not the owner, so B's switch is refused, and the hit between
        // teammates is cancelled.
        run("B /team pvp", "hit A B");
        assertTrue(said("B").contains("Chỉ có Đội Trưởng mới có quyền cấu hình PVP đội!"));
        assertEquals("hit cancelled", last());
        assertTrue(said("A").contains("Bạn không thể tấn công đồng đội cùng nhóm!"));
        // The same hit lands only after the owner turns PvP on.
        run("A /team pvp", "hit A B");
        assertEquals("hit landed", last());
    }

    @Test
    void colorByOwnerAdminAndConsole() {
        // The owner sets a preset, operator Z sets two hex colours and the console sets three. The
        // papi line shows the console's colours, the last ones set.
        run("join A", "op Z", "A /team create Red", "A /team color Red ocean", "Z /team color Red #ff0000 #0000ff",
                "console /team color Red #00ff00 #000000 #ffffff", "papi A %duckteam_name%");
        assertTrue(said("A").contains("Đã đồng bộ màu Preset §eOCEAN§a cho nhóm Red"));
        assertTrue(said("Z").contains("Đã áp dải màu tùy chỉnh (2 màu) cho nhóm Red"));
        assertTrue(out.contains("[console] §a🛡 Đã áp dải màu tùy chỉnh (3 màu) cho nhóm Red"));
        // A hex colour prints as §x followed by § before each digit, so #00ff00 becomes
        // §x§0§0§f§f§0§0, then §l for bold.
        assertTrue(last().startsWith("§x§0§0§f§f§0§0§l["));
    }

    @Test
    void tabCompletion() {
        run("join A", "join Bob", "A /team create Red",
                "tab A /team c", "tab A /team invite ", "tab A /team color r", "tab A /team color Red oc");
        // Each tab line prints its completions joined by spaces, in the order the plug-in returns
        // them.
        assertEquals(List.of("create chat color", "Bob", "Red", "OCEAN"), out.subList(out.size() - 4, out.size()));
    }

    @Test
    void refusedSendersAndInvites() {
        // Order matters here: the invite comes before A has a team, and the deny finds no invite.
        run("join A", "join B", "perm B duckteam.use false", "B /team", "console /team create X", "console /team color Red",
                "A /team invite B", "A /team create Red", "A /team invite Nobody", "A /team deny");
        assertTrue(said("B").contains("Bạn không có quyền hạn thực hiện lệnh tổ đội!"));
        assertTrue(out.contains("[console] Chỉ người chơi mới có thể dùng lệnh này."));
        assertTrue(out.contains("[console] Console syntax: /team color [tên_đội] [Hex1/Preset] [Hex2] [Hex3]..."));
        assertTrue(said("A").contains("Bạn phải ở trong một tổ đội mới có quyền mời thành viên!"));
        assertTrue(said("A").contains("Không tìm thấy người chơi này trực tuyến!"));
        assertTrue(said("A").contains("Bạn không có lời mời gia nhập tổ đội nào cần hủy bỏ!"));
    }

    @Test
    void refusedCreates() {
        run("join A", "join B", "A /team create", "A /team create a.b", "A /team create Red", "A /team create Blue", "B /team create Red");
        assertTrue(said("A").contains("Vui lòng nhập tên đội muốn tạo!"));
        assertTrue(said("A").contains("Tên đội không được chứa ký tự '.'!"));
        assertTrue(said("A").contains("Bạn đã ở trong đội Red rồi, hãy rời đội trước!"));
        assertTrue(said("B").contains("Tên đội này đã có người đăng ký sử dụng!"));
    }

    @Test
    void refusedColors() {
        // Every change is refused, so Red keeps the colours it was created with.
        run("join A", "join B", "A /team create Red", "A /team color Red #ggg000 #000000", "A /team color Red nope",
                "A /team color Blue VIP", "console /team color Blue VIP", "B /team color Red VIP", "papi A %duckteam_name%");
        assertTrue(said("A").contains("Mã Hex '#ggg000' không chuẩn! Định dạng chuẩn: #ff0000"));
        assertTrue(said("A").contains("Không tìm thấy Preset hệ màu mang tên 'NOPE'!"));
        assertTrue(said("A").contains("Tổ đội 'Blue' không tồn tại!"));
        assertTrue(out.contains("[console] §cTổ đội 'Blue' không tồn tại!"));
        assertTrue(said("B").contains("Bạn không phải chủ sở hữu (Owner) của đội này trên hệ thống!"));
        // This is the same start as Blue in teamTagPlaceholder, which never set colours.
        assertTrue(last().startsWith("§x§b§d§c§3§c§7§l["));
    }

    @Test
    void teamTagPlaceholder() {
        // D is in no team, so its tag is empty. A placeholder the expansion leaves unanswered
        // stays as typed.
        run("join A", "join B", "join C", "join D", "A /team create Red", "A /team color Red #ff0000 #0000ff",
                "B /team create Ocean", "C /team create Blue",
                "papi A %duckteam_name%", "papi B %duckteam_name%", "papi C %duckteam_name%", "papi D x%duckteam_name%y %duckteam_other%");
        List<String> tags = out.subList(out.size() - 4, out.size());
        // The gradient runs from the first colour to the last, and the tag ends with a space.
        assertTrue(tags.get(0).startsWith("§x§f§f§0§0§0§0§l[") && tags.get(0).endsWith("§x§0§0§0§0§f§f§l] "));
        assertTrue(tags.get(1).startsWith("§x§0§0§c§6§f§f§l["));
        assertTrue(tags.get(2).startsWith("§x§b§d§c§3§c§7§l["));
        assertEquals("xy %duckteam_other%", tags.get(3));
    }

    @Test
    void teamsSurviveRestart() throws Exception {
        run("join A", "join B", "A /team create Vịt", "A /team invite B", "B /team accept",
                "A /team color Vịt #ff0000 #0000ff", "A /team pvp");
        // A second start on the same folder acts as the restart. The old players are gone, so both
        // must rejoin.
        start();
        run("join A", "join B", "B /team pvp", "hit A B");
        // B is still a member rather than the owner, and PvP stayed on across the restart.
        assertTrue(said("B").contains("Chỉ có Đội Trưởng mới có quyền cấu hình PVP đội!"));
        assertEquals("hit landed", last());
        run("papi B %duckteam_name%");
        // The expected tag is DuckTeam's own gradient of the restored non-ASCII name and colours,
        // plus the trailing space.
        assertEquals(DuckTeam.createSafeGradient("[Vịt]", List.of("#ff0000", "#0000ff")) + " ", last());
    }

    @Test
    void handWrittenTeamsFileSkipsColoursThatAreNotHex() throws Exception {
        // This is the offline UUID StandInPlayer gives A, so A owns the hand-written team.
        String a = UUID.nameUUIDFromBytes("OfflinePlayer:A".getBytes(StandardCharsets.UTF_8)).toString();
        Files.writeString(teamsFile(), "Blue:\n  owner: " + a + "\n  members:\n  - " + a + "\n  colors: ['#zzzzzz', '#00ff00']\n");
        start();
        run("join A", "papi A %duckteam_name%");
        // Only #00ff00 is left, so each of the six characters of [Blue] gets the same
        // §x§0§0§f§f§0§0§l prefix.
        assertEquals("[Blue]".replaceAll("(.)", "§x§0§0§f§f§0§0§l$1") + " ", last());
    }
}
