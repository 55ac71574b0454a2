package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.HoverState
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.lobbysocial.InvitePicker
import org.melmevik.polyplus.client.network.http.responses.Party

/**
 * Operate mode — the player is in a party, driving it: a header over a column
 * of full-width seat rows and a link-and-leave row.
 */
@Composable
fun LobbyPartyOperate(
  party: Party,
  members: List<Party.ProfileResponse>,
  onLeave: () -> Unit,
) {
  val copyLabel = UiStrings.say("Copy profile link")
  // When no user is signed in the left side is null, so this is false against any non-null host
  // uuid; it decides both the button label and whether leaving also navigates away.
  val isHost = PolyPlus.user?.uuid == party.host.uuid
  // Compares the member count with the cap, e.g. 2 members with maxPlayers 4 gives true and 4 with
  // 4 gives false; only the fallback seat list and counts below use it.
  val hasOpenSlot = members.size < party.maxPlayers
  // Lobby-provided slots when present, else a host seat plus one open or locked seat.
  val slots = party.slots ?: listOf(
    Party.Slot(0, Party.SlotType.Host),
    Party.Slot(1, if (hasOpenSlot) Party.SlotType.Open else Party.SlotType.Locked),
  )
  // How full the party is. Lobby data when present, else members-vs-open-seats.
  val occupied = party.slots?.count { it.type == Party.SlotType.Occupied } ?: members.size
  // Without lobby slots this is at most 1, because the fallback list has only one seat after the
  // host seat.
  val openSeats = party.slots?.count { it.type == Party.SlotType.Open } ?: if (hasOpenSlot) 1 else 0
  // For example, lobby slots with two Occupied and one Open give 3, and the fallback with 2
  // members and a free seat also gives 3. Invited and Locked seats are never counted.
  val capacity = occupied + openSeats
  Column(Modifier.fillMaxSize()) {
    val cx = LocalPaneContext.current
    SubInner(Modifier.widthIn(max = cx.frameMax ?: 560.dp).fillMaxWidth().padding(horizontal = 6.dp)) {
      PartointroStack(partyOperateIntroSlots(party), Modifier.fillMaxWidth())
    }
    PartyListHeader(capacity, openSeats)
    Content(Modifier.fillMaxSize()) {
      BoundedContent()
      Column(Modifier.widthIn(max = cx.frameMax ?: 560.dp).fillMaxWidth(), spacedBy = 5.dp) {
        // Rows follow the order of the slot list as given; slot.index is only used for captions
        // and is never used for sorting.
        for (slot in slots) {
          when (slot.type) {
            // Uses the first entry of members and falls back to party.host only when members is
            // empty.
            Party.SlotType.Host -> MemberSeat(
              member = members.firstOrNull() ?: party.host,
              kind = PartyRowKind.Host,
              subtitle = party.server?.name,
            )

            Party.SlotType.Occupied -> {
              // The member is matched by uuid, and the first match wins if the same uuid appears
              // more than once.
              val matched = slot.playerUuid?.let { want -> members.firstOrNull { it.uuid == want } }
              if (matched != null) {
                MemberSeat(
                  member = matched,
                  kind = PartyRowKind.Behind,
                  subtitle = appState.relationships.nickOf(matched.uuid),
                )
              } else if (slot.playerUuid != null) {
                // This branch is reached only when playerUuid is non-null but no member carries
                // it, so the uuid can be passed as a non-null String.
                MissingMemberSeat(slot.playerUuid, slot.index)
              } else {
                // Occupied seat with no member record to resolve it. Shown so
                // the lobby's count matches the rows listed.
                UnknownMemberSeat(slot.index)
              }
            }

            // The uuid is passed as it stands and may be null here.
            Party.SlotType.Invited -> InvitedSeat(slot.index, slot.playerUuid)
            Party.SlotType.Open -> InviteSeat(party, Modifier)
            // slot.index is zero-based, so index 0 is shown as "Slot 1".
            Party.SlotType.Locked -> PartyRow(
              kind = PartyRowKind.Locked,
              title = "Slot ${slot.index + 1} locked",
              caption = "Slot ${slot.index + 1}",
            )
          }
          // A divider follows every row except the host row, including the last row in the list.
          if (slot.type != Party.SlotType.Host) HorizontalDivider()
        }
      }
      Column(Modifier.widthIn(max = cx.frameMax ?: 560.dp).fillMaxWidth(), spacedBy = 5.dp) {
        PolyButton(copyLabel, PolyButtonStyle.Secondary, size = PolyButtonSize.Sm, modifier = Modifier.fillMaxWidth()) {}
        // Host disbands (takes the lobby down); members leave.
        PolyButton(if (isHost) "Disband lobby" else "Leave", PolyButtonStyle.Danger, size = PolyButtonSize.Sm, modifier = Modifier.fillMaxWidth(), gilt = isHost) {
          // Only the host navigates back to the hub, and this happens before onLeave runs; members
          // only get the onLeave call.
          if (isHost) appState.playMenuOrGo(NavDestination.BackToHub)
          onLeave()
        }
      }
    }
  }
}

/**
 * A party row rendered from a [Party.Slot] when the lobby's occupied-seat count
 * has no matching roster member to resolve, muted and non-interactive so every
 * occupied slot still shows.
 */
@Composable
private fun UnknownMemberSeat(slotIndex: Int) {
  // The caption shows the slot 1-based, matching the locked-seat rows.
  PartyRow(
    kind = PartyRowKind.Behind,
    title = "Player",
    caption = "Slot ${slotIndex + 1} · waiting on roster",
  )
}

/**
 * An occupied seat whose [uuid] names someone who isn't in the lobby's
 * `members` list. Renders a caution row with the short uuid.
 */
@Composable
private fun MissingMemberSeat(uuid: String, slotIndex: Int) {
  // take(8) keeps the first eight characters and leaves shorter strings whole, so the title never
  // throws on a short uuid.
  PartyRow(
    kind = PartyRowKind.Caution,
    title = "Occupied by ${uuid.take(8)}",
    caption = "Slot ${slotIndex + 1} · member not in roster",
  )
}

/** Party roster header: count plus open seats, over a hairline. */
@Composable
private fun PartyListHeader(occupied: Int, open: Int) {
  val theme = PolyTheme.current
  val cx = LocalPaneContext.current
  SubInner(Modifier.widthIn(max = cx.frameMax ?: 560.dp).fillMaxWidth().padding(horizontal = 6.dp)) {
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp), spacedBy = 5.dp) {
      HorizontalDivider()
      Row(verticalAlignment = Alignment.CenterVertically) {
        Label("${occupied.localize("slot")} filled", color = theme.mutedText)
        // The open-seat label and its spacer are left out entirely when there are no open seats,
        // rather than showing "0".
        if (open > 0) {
          Spacer(Modifier.width(6.dp))
          Label("· ${open.localize("open slot")}", color = theme.sageText)
        }
      }
      HorizontalDivider()
    }
  }
}

/**
 * Row for an open slot you can invite into. A full-width [control] in the same
 * shape as a [PartyRow]; activating it opens the invite picker.
 */
@Composable
private fun InviteSeat(party: Party, modifier: Modifier) {
  // The same state drives both the frame highlight and the hoverable modifier, so the highlight
  // follows the pointer over the whole row.
  val hover: HoverState = rememberHoverState()
  // The trigger's toggle opens and closes the popover, and the content lambda below is the popover
  // body.
  Popover(
    modifier = modifier,
    trigger = { _, toggle, triggerModifier ->
      Row(
        Modifier.fillMaxWidth().then(triggerModifier).height(SeatHeight)
          .rowFrame(false, hover.hovered, socialFieldShape)
          .border(1.dp, socialBorderColor, socialFieldShape)
          .hoverable(hover.interactionSource)
          .control("Invite to party", toggle),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Icon-first to match the roster rows, colored neutral since it offers an action.
        ThemedIcon("assets/polyplus/mainmenu/user-plus-01.svg", PolyTheme.current.mutedText, 16.dp)
        // Single-line with ellipsis so a long label cannot grow the row past SeatHeight.
        Text(
          "Invite",
          color = PolyTheme.current.mutedText,
          style = PolyTheme.current.typography.body,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          softWrap = false,
        )
      }
    },
  ) {
    // The picker receives the whole party rather than only this slot, so it is not tied to a
    // particular seat index.
    InvitePicker(party)
  }
}
