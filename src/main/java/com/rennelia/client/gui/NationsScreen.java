/*
 * Draws and drives a client-only nation management panel with six tabs. Each player action is sent
 * to the server as a payload, and the panel is redrawn from the data the server pushes back.
 * Nation data and the nations list start from the client cache and are replaced through updateData
 * and updateNationsList. Each tab has a build method, run from init whenever widgets are rebuilt,
 * that adds buttons and text fields. It also has an r-method, called every frame from render, that
 * paints the matching cards and text. Both read the same scroll offsets and row heights, so
 * buttons line up with the rows drawn beneath them.
 */
package com.rennelia.client.gui;

import com.rennelia.client.ClientNationCache;
import com.rennelia.nation.NationColorUtil;
import com.rennelia.nation.NationPermission;
import com.rennelia.nation.NationRole;
import com.rennelia.nation.NationsSavedData;
import com.rennelia.net.Payloads;
import com.rennelia.platform.Platform;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT) public class NationsScreen extends Screen {
    /**
     * Panel geometry in GUI pixels. CONTENT_Y is 48, so content starts below the header and tab
     * bar. TW is 330/6 = 55, the width of each tab slot, which both the click hit-test and the
     * indicator use.
     */
    private static final int GUI_W=330,GUI_H=260,HEADER_H=26,TAB_H=22,CONTENT_Y=HEADER_H+TAB_H,TABS=6,TW=GUI_W/TABS;
    /**
     * Tab indices. These must match the order of TAB_NAMES, because labels are drawn and clicks
     * are resolved by the same index.
     */
    private static final int T_NATION=0,T_MEMBERS=1,T_INVITE=2,T_PENDING=3,T_NATIONS=4,T_TEAM=5;
    private static final String[] TAB_NAMES={"Nation","Members","Invite","Invites","Nations","Color"};

    /**
     * Plain RGB values with no alpha. The draw helpers add alpha through argb or an explicit
     * 0xFF000000 mask.
     */
    private static final int C_PANEL=0x07071A,C_HEADER=0x0D0D28,C_TAB_BG=0x090920;
    private static final int C_DIVIDER=0x1C1C44,C_CARD=0x0E0E26,C_CARD_H=0x131335;

    /**
     * Colour sets for GBtn: normal background, hovered background, border, normal text and hovered
     * text, all as 24-bit RGB.
     */
    private enum ButtonStyle {
        ALLY(0x0A2818,0x163D24,0x22CC66,0x55FF88,0xAAFFBB),
        WAR(0x280A0A,0x3D1414,0xCC2222,0xFF5555,0xFF8888),
        PEACE(0x0A1A2A,0x142535,0x2299CC,0x44BBFF,0x88CCFF),
        BREAK(0x281A0A,0x3D2814,0xCC8822,0xFFAA44,0xFFCC77),
        SURRENDER(0x1A0505,0x280808,0x991111,0xCC3333,0xFF5555),
        ACCEPT(0x0A280A,0x143514,0x22BB44,0x44FF66,0x88FF99),
        DECLINE(0x1A1A1A,0x282828,0x444455,0xAAAAAA,0xCCCCCC),
        PRIMARY(0x0A1525,0x142035,0x3366BB,0x55AAFF,0x88CCFF),
        DANGER(0x220808,0x330C0C,0x991515,0xCC4444,0xFF6666),
        PERM_ON(0x0A2218,0x143024,0x22BB55,0x44EE77,0x88FFAA),
        PERM_OFF(0x141416,0x1E1E22,0x333344,0x666677,0x9999AA);
        final int bgN,bgH,bdr,txN,txH;
        ButtonStyle(int bgN,int bgH,int bdr,int txN,int txH){this.bgN=bgN;this.bgH=bgH;this.bdr=bdr;this.txN=txN;this.txH=txH;}
    }

    private static final float OPEN_MS=300f,TAB_MS=180f;
    /**
     * A value of -1 means "not started". openMs is stamped on the first openProg call, so the open
     * animation begins with the first frame rather than at construction. tabSwitchMs stays -1
     * until a tab is clicked, which makes tabProg report a finished transition.
     */
    private long openMs=-1,tabSwitchMs=-1;
    /**
     * indicatorX is in screen pixels and eases toward the active tab each frame. Zero doubles as
     * "not yet placed", which init uses to snap it to the first tab's slot.
     */
    private float indicatorX=0,indicatorW=TW;
    private int tab=0,prevTab=0;
    private Payloads.SyncNationData data;
    private Payloads.SyncNationsList nationsList;
    /**
     * First visible row index for each scrollable tab. All three are reset to 0 on a tab switch
     * and clamped in mouseScrolled.
     */
    private int memberScroll=0,pendingScroll=0,nationsScroll=0;
    private EditBox nationNameField,inviteNameField;
    private static final DateTimeFormatter WAR_FMT=DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Rows shown per page, and row heights. Build and render methods must use the same pair so
     * widgets sit on their drawn rows.
     */
    private static final int VIS_MEMBERS=4,VIS_INVITES=5,VIS_NATIONS=5;
    private static final int ROW_MEMBER=46,ROW_INVITE=26,ROW_NATION=36;

    /**
     * Seeds both data sets from the client cache so the first frame can draw without waiting for a
     * sync. Either may still be null.
     */
    public NationsScreen(){super(Component.literal("Nations"));data=ClientNationCache.currentData;nationsList=ClientNationCache.nationsList;}
    /**
     * Always rebuilds, because every tab's widgets depend on membership, roles or invites.
     */
    public void updateData(Payloads.SyncNationData d){this.data=d;rebuildWidgets();}
    /**
     * Rebuilds only when the Nations tab is visible, since only buildNations reads the list for
     * widgets. The Nation tab's war cards read it at render time, so they pick up the new list
     * without a rebuild.
     */
    public void updateNationsList(Payloads.SyncNationsList l){this.nationsList=l;if(tab==T_NATIONS)rebuildWidgets();}

    /**
     * Left and top of the centred panel. These are recomputed on each call, so they follow window
     * resizes.
     */
    private int gl(){return(this.width-GUI_W)/2;}
    private int gt(){return(this.height-GUI_H)/2;}
    private static int clamp(int v,int lo,int hi){return Math.max(lo,Math.min(hi,v));}

    // ── Animation easing ──────────────────────────────────────────────────────
    private float easeOut(float t){return 1f-(1f-t)*(1f-t);}   // quadratic ease-out
    /**
     * Quadratic ease-in-out: t=0.25 gives 0.125 and t=0.75 gives 1-0.5²/2 = 0.875.
     */
    private float easeInOut(float t){return t<0.5f?2f*t*t:1f-(-2f*t+2f)*(-2f*t+2f)/2f;} // quad ease-in-out
    /**
     * Opening progress over 300 ms with ease-out. For example, 150 ms after the first frame t=0.5
     * gives 1-0.25 = 0.75, which render turns into a 6 px slide and 191 alpha.
     */
    private float openProg(){if(openMs<0)openMs=System.currentTimeMillis();return easeOut(Math.min(1f,(System.currentTimeMillis()-openMs)/OPEN_MS));}
    /**
     * Progress of the content slide after a tab switch, over 180 ms. It is 1 before any switch.
     */
    private float tabProg(){if(tabSwitchMs<0)return 1f;return easeInOut(Math.min(1f,(System.currentTimeMillis()-tabSwitchMs)/TAB_MS));}
    /**
     * Sine pulse between 0.4 and 1.0 with a period of about 3.5 s (2π/0.0018 ms). It scales the
     * glow and border alpha.
     */
    private float glow(){return(float)(Math.sin(System.currentTimeMillis()*0.0018)*0.3+0.7);}

    // ── Nation color ──────────────────────────────────────────────────────────
    private int nationColor(){return(data!=null&&data.nationColor()!=null)?NationColorUtil.toHex(data.nationColor()):0x5566FF;}

    // ── Button factory ────────────────────────────────────────────────────────
    private class GBtn extends Button {
        /**
         * Colours copied from the ButtonStyle at construction. Changing a style later needs a
         * widget rebuild to show.
         */
        private final int bgN,bgH,bdr,txN,txH;
        GBtn(int x,int y,int w,int h,String label,ButtonStyle style,Runnable action){
            // The label is a literal, and the click handler simply runs the supplied action.
            super(x,y,w,h,Component.literal(label),b->action.run(),Button.DEFAULT_NARRATION);
            bgN=style.bgN;bgH=style.bgH;bdr=style.bdr;txN=style.txN;txH=style.txH;
        }
        /**
         * Paints a filled rectangle, a 1 px border and centred text. Hovering or keyboard focus
         * switches the background and text colours, turns the bottom edge white and adds a faint
         * highlight line under the top border.
         */
        @Override public void renderWidget(GuiGraphics g,int mx,int my,float pt){
            boolean hov=this.isHoveredOrFocused();
            // Style colours carry no alpha, so they are forced opaque here.
            int bg=0xFF000000|(hov?bgH:bgN);
            g.fill(this.getX(),this.getY(),this.getX()+this.getWidth(),this.getY()+this.getHeight(),bg);
            int bd=0xFF000000|bdr;
            g.fill(this.getX(),this.getY(),this.getX()+this.getWidth(),this.getY()+1,bd);
            g.fill(this.getX(),this.getY()+this.getHeight()-1,this.getX()+this.getWidth(),this.getY()+this.getHeight(),hov?0xFFFFFFFF:bd);
            g.fill(this.getX(),this.getY()+1,this.getX()+1,this.getY()+this.getHeight()-1,bd);
            g.fill(this.getX()+this.getWidth()-1,this.getY()+1,this.getX()+this.getWidth(),this.getY()+this.getHeight()-1,bd);
            if(hov)g.fill(this.getX()+1,this.getY()+1,this.getX()+this.getWidth()-1,this.getY()+2,0x22FFFFFF);
            int tx=0xFF000000|(hov?txH:txN);
            // Subtracting 7 from the height and halving roughly centres the font's glyph height
            // vertically.
            g.drawCenteredString(NationsScreen.this.font,this.getMessage(),this.getX()+this.getWidth()/2,this.getY()+(this.getHeight()-7)/2,tx);
        }
    }
    private GBtn gb(int x,int y,int w,int h,String label,ButtonStyle s,Runnable a){return new GBtn(x,y,w,h,label,s,a);}

    /**
     * Called by the Screen on open and on each rebuildWidgets, after the old widgets have been
     * cleared. Only the active tab's widgets are created, so widgets on other tabs do not exist.
     */
    @Override protected void init(){
        int left=gl();
        // Places the indicator under the current tab the first time only. Afterwards it keeps its
        // animated position, so rebuilding during a tab switch does not cut the slide short.
        if(indicatorX==0)indicatorX=left+tab*TW;
        // A player counts as in a nation only when data exists and carries a nation id.
        boolean inNation=data!=null&&data.nationId()!=null;
        switch(tab){
            case T_NATION  -> buildNation(left,inNation);
            case T_MEMBERS -> buildMembers(left,inNation);
            case T_INVITE  -> buildInvite(left,inNation);
            case T_PENDING -> buildPending(left);
            case T_NATIONS -> buildNations(left,inNation);
            case T_TEAM    -> buildTeam(left,inNation);
        }
    }

    /**
     * Without a nation, shows a name field and a Create button. With one, shows a single button
     * whose label, style and payload depend on whether the local player holds the LEADER role.
     */
    private void buildNation(int left,boolean inNation){
        int top=gt(),cy=top+CONTENT_Y+8;
        if(!inNation){
            nationNameField=new EditBox(font,left+20,cy+62,290,20,Component.literal("Name"));
            nationNameField.setMaxLength(32);nationNameField.setHint(Component.literal("Enter nation name..."));
            addRenderableWidget(nationNameField);
            addRenderableWidget(gb(left+105,cy+92,120,20,"Create Nation",ButtonStyle.PRIMARY,()->{
                String n=nationNameField.getValue().trim();
                // Blank or whitespace-only names are ignored on the client. The server receives
                // the trimmed name.
                if(!n.isEmpty())Platform.get().sendToServer(new Payloads.CreateNation(n));
            }));
        } else {
            // Read once when the widgets are built. The lambda below keeps this value until the
            // next rebuild, which updateData triggers after a role change.
            boolean isLeader=hasRole(minecraft.player.getUUID(),NationRole.LEADER);
            addRenderableWidget(gb(left+100,top+GUI_H-34,130,20,isLeader?"Disband Nation":"Leave Nation",
                    isLeader?ButtonStyle.DANGER:ButtonStyle.DECLINE,()->{
                        if(isLeader)Platform.get().sendToServer(new Payloads.DisbandNation());
                        else Platform.get().sendToServer(new Payloads.LeaveNation());
                    }));
        }
    }

    /**
     * For each visible member the viewer may manage, adds one toggle per NationPermission, a Kick
     * button and either a Demote or a Promote button. Rows the viewer cannot manage get no
     * widgets; rMembers lists their permissions as text instead.
     */
    private void buildMembers(int left,boolean inNation){
        if(!inNation||data.members()==null)return;
        int top=gt(),y=top+CONTENT_Y+20;
        UUID me=minecraft.player.getUUID();
        NationRole myRole=roleOf(me);
        // myRole is null when the local player is missing from the member list. canManage is then
        // false, and the && chain below never calls canManage on null.
        boolean canManage=myRole==NationRole.LEADER||myRole==NationRole.CO_LEADER;
        // Shows rows memberScroll through memberScroll+3, cut short at the end of the list. For
        // example, with 6 members and scroll 4, only rows 4 and 5 appear.
        for(int i=memberScroll;i<Math.min(memberScroll+VIS_MEMBERS,data.members().size());i++){
            Payloads.MemberData m=data.members().get(i);
            boolean isMe=m.uuid().equals(me);
            boolean canMgr=canManage&&!isMe&&myRole.canManage(m.role());
            if(canMgr){
                int bx=left+8,by=y+24;
                for(NationPermission perm:NationPermission.values()){
                    boolean has=m.permissions().contains(perm);
                    // Toggles are 52 px wide and spaced 54 px by constant order, leaving a 2 px
                    // gap. The y position is 24 px below the row top, under the name line.
                    addRenderableWidget(gb(bx+perm.ordinal()*54,by,52,13,perm.label(),
                            has?ButtonStyle.PERM_ON:ButtonStyle.PERM_OFF,
                            ()->Platform.get().sendToServer(new Payloads.SetMemberPermission(m.uuid(),perm,!m.permissions().contains(perm)))));
                }
                addRenderableWidget(gb(left+GUI_W-82,by,36,13,"Kick",ButtonStyle.DANGER,
                        ()->Platform.get().sendToServer(new Payloads.KickPlayer(m.uuid()))));
                // Demote moves one constant later in NationRole's declaration order, and promote
                // one earlier (see nextRole).
                NationRole dem=nextRole(m.role(),false),pro=nextRole(m.role(),true);
                // Demote takes priority. Promote appears only when the role is the last constant,
                // so there is nothing to demote to, and its predecessor is not LEADER.
                if(dem!=null)addRenderableWidget(gb(left+GUI_W-44,by,40,13,"Demote",ButtonStyle.DECLINE,
                        ()->Platform.get().sendToServer(new Payloads.SetRole(m.uuid(),dem))));
                else if(pro!=null&&pro!=NationRole.LEADER)addRenderableWidget(gb(left+GUI_W-44,by,40,13,"Promote",
                        ButtonStyle.ACCEPT,()->Platform.get().sendToServer(new Payloads.SetRole(m.uuid(),pro))));
            }
            y+=ROW_MEMBER;
        }
    }

    /**
     * Adds the invite field and Send button only when the viewer's role allows inviting. rInvite
     * draws the explanatory text for the other cases.
     */
    private void buildInvite(int left,boolean inNation){
        if(!inNation)return;
        NationRole r=roleOf(minecraft.player.getUUID());
        if(r==null||!r.canInvite())return;
        int top=gt(),cy=top+CONTENT_Y+8;
        inviteNameField=new EditBox(font,left+20,cy+58,290,20,Component.literal("Player"));
        inviteNameField.setMaxLength(32);inviteNameField.setHint(Component.literal("Online player name..."));
        addRenderableWidget(inviteNameField);
        addRenderableWidget(gb(left+110,cy+88,110,20,"Send Invite",ButtonStyle.PRIMARY,()->{
            String n=inviteNameField.getValue().trim();
            // The field is cleared only after a non-blank name has been sent.
            if(!n.isEmpty()){Platform.get().sendToServer(new Payloads.InvitePlayer(n));inviteNameField.setValue("");}
        }));
    }

    /**
     * One Accept and one Decline button per visible invite. Both send AcceptInvite for that
     * invite's nation, with true or false.
     */
    private void buildPending(int left){
        if(data==null||data.invites()==null||data.invites().isEmpty())return;
        int top=gt(),y=top+CONTENT_Y+20;
        for(int i=pendingScroll;i<Math.min(pendingScroll+VIS_INVITES,data.invites().size());i++){
            Payloads.InviteData inv=data.invites().get(i);
            addRenderableWidget(gb(left+GUI_W-118,y+5,54,16,"Accept",ButtonStyle.ACCEPT,
                    ()->Platform.get().sendToServer(new Payloads.AcceptInvite(inv.nationId(),true))));
            addRenderableWidget(gb(left+GUI_W-62,y+5,58,16,"Decline",ButtonStyle.DECLINE,
                    ()->Platform.get().sendToServer(new Payloads.AcceptInvite(inv.nationId(),false))));
            y+=ROW_INVITE;
        }
    }

    /**
     * Adds diplomacy buttons for each visible foreign nation. Which pair appears depends on the
     * relation, and only leaders and co-leaders get any. The loop skips the player's own nation
     * without counting it, and it must mirror rNations exactly so buttons sit on the rows drawn
     * there.
     */
    private void buildNations(int left,boolean inNation){
        if(nationsList==null||nationsList.nations().isEmpty())return;
        UUID myId=data!=null&&data.nationId()!=null?data.nationId():null;
        NationRole myRole=inNation?roleOf(minecraft.player.getUUID()):null;
        boolean canAct=myRole!=null&&(myRole==NationRole.LEADER||myRole==NationRole.CO_LEADER);
        int top=gt(),y=top+CONTENT_Y+18,visible=0;
        // visible counts non-own entries seen so far, and the loop stops once a full page past the
        // scroll offset has been covered. For example, with nationsScroll 2, the first two foreign
        // nations only advance visible and the next five get rows.
        for(int i=0;i<nationsList.nations().size()&&visible<nationsScroll+VIS_NATIONS;i++){
            Payloads.NationEntry n=nationsList.nations().get(i);
            if(myId!=null&&n.id().equals(myId))continue;
            if(visible<nationsScroll){visible++;continue;}
            // The ordinal from the server indexes Relation.values() directly, so it must fall
            // within that enum's constants.
            NationsSavedData.Relation rel=NationsSavedData.Relation.values()[n.relationOrdinal()];
            // Places buttons 13 px below the row top, beside the relation badge that rNations
            // draws at y+18.
            int btnY=y+11+2;
            if(canAct)switch(rel){
                case NEUTRAL->{
                    addRenderableWidget(gb(left+GUI_W-116,btnY,52,14,"Ally",ButtonStyle.ALLY,
                            ()->Platform.get().sendToServer(new Payloads.AllyAction(n.id(),Payloads.AllyAction.Action.PROPOSE))));
                    // Declaring war sends nothing here. It opens the time picker screen, passing
                    // this screen as the one to come back to.
                    addRenderableWidget(gb(left+GUI_W-62,btnY,58,14,"Declare War",ButtonStyle.WAR,
                            ()->minecraft.setScreen(new WarTimePickerScreen(n.id(),n.name(),this))));
                }
                case ALLY_INCOMING->{
                    addRenderableWidget(gb(left+GUI_W-122,btnY,58,14,"Accept",ButtonStyle.ACCEPT,
                            ()->Platform.get().sendToServer(new Payloads.AllyAction(n.id(),Payloads.AllyAction.Action.ACCEPT))));
                    addRenderableWidget(gb(left+GUI_W-62,btnY,58,14,"Decline",ButtonStyle.DECLINE,
                            ()->Platform.get().sendToServer(new Payloads.AllyAction(n.id(),Payloads.AllyAction.Action.DECLINE))));
                }
                case ALLY->{
                    addRenderableWidget(gb(left+GUI_W-122,btnY,58,14,"Break",ButtonStyle.BREAK,
                            ()->Platform.get().sendToServer(new Payloads.AllyAction(n.id(),Payloads.AllyAction.Action.BREAK_ALLIANCE))));
                    addRenderableWidget(gb(left+GUI_W-62,btnY,58,14,"Declare War",ButtonStyle.WAR,
                            ()->minecraft.setScreen(new WarTimePickerScreen(n.id(),n.name(),this))));
                }
                case AT_WAR->{
                    addRenderableWidget(gb(left+GUI_W-130,btnY,66,14,"Ask Peace",ButtonStyle.PEACE,
                            ()->Platform.get().sendToServer(new Payloads.AllyAction(n.id(),Payloads.AllyAction.Action.PROPOSE_PEACE))));
                    // Surrender carries no nation id, unlike the other actions in this switch.
                    addRenderableWidget(gb(left+GUI_W-62,btnY,58,14,"Surrender",ButtonStyle.SURRENDER,
                            ()->Platform.get().sendToServer(new Payloads.Surrender())));
                }
                case PEACE_INCOMING->{
                    addRenderableWidget(gb(left+GUI_W-130,btnY,66,14,"Accept Peace",ButtonStyle.ACCEPT,
                            ()->Platform.get().sendToServer(new Payloads.AllyAction(n.id(),Payloads.AllyAction.Action.ACCEPT_PEACE))));
                    addRenderableWidget(gb(left+GUI_W-62,btnY,58,14,"Decline",ButtonStyle.DECLINE,
                            ()->Platform.get().sendToServer(new Payloads.AllyAction(n.id(),Payloads.AllyAction.Action.DECLINE_PEACE))));
                }
                // Relations without a case here, such as pending sent proposals, show only the
                // badge and no buttons.
                default->{}
            }
            y+=ROW_NATION;visible++;
        }
    }

    /**
     * Only the leader gets colour buttons. Everyone else sees just the current colour and a note
     * drawn by rTeam.
     */
    private void buildTeam(int left,boolean inNation){
        if(!inNation||!hasRole(minecraft.player.getUUID(),NationRole.LEADER))return;
        int top=gt(),cy=top+CONTENT_Y+50;
        int col=0;
        // Lays the colours out in a grid of 5 columns, 60 px apart horizontally and 24 px
        // vertically. For example, the seventh colour (col 6) lands in column 1 of row 1.
        for(String colorName:NationColorUtil.COLORS.keySet()){
            int hex=NationColorUtil.toHex(colorName);
            boolean selected=colorName.equals(data.nationColor());
            // Color swatch button — custom render to show actual color
            addRenderableWidget(new GBtn(left+14+(col%5)*60,cy+(col/5)*24,58,20,colorName,
                    selected?ButtonStyle.ACCEPT:ButtonStyle.DECLINE,
                    ()->Platform.get().sendToServer(new Payloads.SetNationColor(colorName))){
                // Replaces GBtn's drawing, so the ButtonStyle passed above has no visible effect.
                // The label and border use the colour itself, and the selected colour gets a
                // tinted background.
                @Override public void renderWidget(GuiGraphics g,int mx,int my,float pt){
                    boolean hov=isHoveredOrFocused();
                    int x=getX(),y=getY(),w=getWidth(),h=getHeight();
                    int color=0xFF000000|(hex&0xFFFFFF);
                    // Shifting right by 2 and masking with 0x3F3F3F keeps each channel at a
                    // quarter of its brightness, giving a dark tint of the colour as the selected
                    // background.
                    int bg=selected?0xFF000000|((hex>>2)&0x3F3F3F):(hov?0xFF1A1A2A:0xFF111120);
                    g.fill(x,y,x+w,y+h,bg);
                    int border=selected?color:(hov?color:0xFF000000|(darken(hex)));
                    g.fill(x,y,x+w,y+1,border);g.fill(x,y+h-1,x+w,y+h,border);
                    g.fill(x,y,x+1,y+h,border);g.fill(x+w-1,y,x+w,y+h,border);
                    g.drawCenteredString(NationsScreen.this.font,getMessage(),x+w/2,y+(h-7)/2,color);
                }
            });
            col++;
        }
    }

    // ── Input ─────────────────────────────────────────────────────────────────
    @Override public boolean mouseClicked(double mx,double my,int btn){
        int left=gl(),top=gt();
        // Hit-tests the tab bar strip against the left button only, using the resting panel
        // position from gt().
        if(btn==0&&my>=top+HEADER_H&&my<top+HEADER_H+TAB_H&&mx>=left&&mx<left+GUI_W){
            // Maps the x offset to a 55 px slot. For example, a click 120 px from the left edge
            // gives 120/55 = 2, the Invite tab.
            int idx=(int)((mx-left)/TW);
            // Records the old tab for the slide direction, restarts the content transition, resets
            // every scroll offset and rebuilds the widgets for the new tab. Re-clicking the active
            // tab also replays the slide.
            if(idx>=0&&idx<TABS){prevTab=tab;tab=idx;tabSwitchMs=System.currentTimeMillis();nationsScroll=0;pendingScroll=0;memberScroll=0;rebuildWidgets();return true;}
        }
        return super.mouseClicked(mx,my,btn);
    }

    @Override public boolean mouseScrolled(double mx,double my,double scrollX,double scrollY){
        boolean inNation=data!=null&&data.nationId()!=null;
        // Converts the wheel direction to a one-row step. Scrolling up (positive scrollY) moves
        // toward row 0.
        int sig=-(int)Math.signum(scrollY);
        switch(tab){
            // Clamps to [0, size-4]. For example, 10 members allow offsets 0 to 6, and lists of 4
            // or fewer never scroll.
            case T_MEMBERS->{if(inNation&&data.members()!=null){memberScroll=clamp(memberScroll+sig,0,Math.max(0,data.members().size()-VIS_MEMBERS));rebuildWidgets();return true;}}
            case T_PENDING->{if(data!=null&&data.invites()!=null){pendingScroll=clamp(pendingScroll+sig,0,Math.max(0,data.invites().size()-VIS_INVITES));rebuildWidgets();return true;}}
            // The upper bound here uses the full nations list size.
            case T_NATIONS->{if(nationsList!=null){nationsScroll=clamp(nationsScroll+sig,0,Math.max(0,nationsList.nations().size()-VIS_NATIONS));rebuildWidgets();return true;}}
        }
        return super.mouseScrolled(mx,my,scrollX,scrollY);
    }

    // ── Render ────────────────────────────────────────────────────────────────
    @Override public void renderBackground(GuiGraphics g,int mouseX,int mouseY,float partial){}
    /**
     * Draws back to front: background, glow rings, panel layers, accent, border, tab bar, title,
     * tab labels, clipped tab content and footer. super.render runs last, so widgets appear above
     * everything painted here. Nearly every alpha is scaled by the open progress, so the whole
     * panel fades in while sliding up.
     */
    @Override public void render(GuiGraphics g,int mouseX,int mouseY,float partial){
        super.renderBackground(g,mouseX,mouseY,partial);
        float op=openProg(),glow=glow();
        int nc=nationColor();

        // Open slide
        int slideY=(int)((1f-op)*24f);
        // The panel starts 24 px low and rises to rest. At progress 0.75 it is 6 px below centre.
        int left=gl(),top=gt()+slideY;
        int right=left+GUI_W,bottom=top+GUI_H;

        // ── Outer glow rings ──────────────────────────────────────────────────
        int glowA=(int)(op*glow*60);
        // Two rings outside the panel edge, the inner up to alpha 60 and the outer up to 30, both
        // pulsing with glow.
        int glowC=argb(glowA,nc);
        g.fill(left-2,top-2,right+2,top-1,glowC);
        g.fill(left-2,bottom+1,right+2,bottom+2,glowC);
        g.fill(left-2,top-1,left-1,bottom+1,glowC);
        g.fill(right+1,top-1,right+2,bottom+1,glowC);
        // Second ring (dimmer)
        int glow2A=(int)(op*glow*30);
        int glow2C=argb(glow2A,nc);
        g.fill(left-4,top-4,right+4,top-2,glow2C);
        g.fill(left-4,bottom+2,right+4,bottom+4,glow2C);
        g.fill(left-4,top-2,left-2,bottom+2,glow2C);
        g.fill(right+2,top-2,right+4,bottom+2,glow2C);

        // ── Panel layers ──────────────────────────────────────────────────────
        int a=(int)(op*255);
        fill(g,left,top,right,top+HEADER_H,a,C_HEADER);
        fill(g,left,top+HEADER_H,right,top+HEADER_H+TAB_H,a,C_TAB_BG);
        fill(g,left,top+CONTENT_Y,right,bottom,a,C_PANEL);

        // ── Top accent gradient (nation color) ────────────────────────────────
        // Three rows at the bottom of the header with alpha 85, 67 and 49 at full open, fading
        // upward.
        for(int i=0;i<3;i++){int aa=(int)(op*(85-i*18));g.fill(left,top+HEADER_H-1-i,right,top+HEADER_H-i,argb(aa,nc));}

        // ── Outer border ──────────────────────────────────────────────────────
        int borderA=(int)(op*(128+glow*127));
        g.fill(left,top,right,top+1,argb(borderA,nc));
        g.fill(left,bottom-1,right,bottom,argb(borderA,nc));
        g.fill(left,top+1,left+1,bottom-1,argb(borderA,nc));
        g.fill(right-1,top+1,right,bottom-1,argb(borderA,nc));
        // Corner pip accents
        int cornerA=(int)(op*204);
        g.fill(left,top,left+2,top+2,argb(cornerA,nc));
        g.fill(right-2,top,right,top+2,argb(cornerA,nc));
        g.fill(left,bottom-2,left+2,bottom,argb(cornerA,nc));
        g.fill(right-2,bottom-2,right,bottom,argb(cornerA,nc));

        // ── Tab bar ───────────────────────────────────────────────────────────
        int tabTop=top+HEADER_H,tabBot=top+HEADER_H+TAB_H;
        g.fill(left,tabBot-1,right,tabBot,argb((int)(op*68),nc));

        // Animated indicator line — glowing with nation color
        float targetX=left+tab*TW;
        // Moves a fraction of the remaining distance each frame. The fraction is between 0.25 and
        // 0.5 depending on partial ticks, so the indicator approaches the target slot
        // asymptotically. For example, 110 px away with partial 0 it moves 27.5 px.
        indicatorX+=(targetX-indicatorX)*Math.min(1f,(partial+1f)*0.25f);
        int indA=(int)(op*(136+glow*119));
        // Main indicator bar
        g.fill((int)indicatorX+1,tabBot-3,(int)indicatorX+TW-1,tabBot,argb(indA,nc));
        // Glow above indicator
        g.fill((int)indicatorX+3,tabBot-5,(int)indicatorX+TW-3,tabBot-3,argb(indA/3,nc));

        // ── Title ─────────────────────────────────────────────────────────────
        String title=data!=null&&data.nationName()!=null?data.nationName():"Nations";
        // The title uses the nation colour only when a colour name exists. Otherwise it uses a
        // fixed pale blue, even if a nation name is shown.
        int titleColor=data!=null&&data.nationColor()!=null?nc:0xAABBFF;
        g.drawCenteredString(font,Component.literal(title).withStyle(s->s.withColor(titleColor).withBold(true)),left+GUI_W/2,top+9,argb(a,0xFFFFFF));

        // ── Tab labels ────────────────────────────────────────────────────────
        for(int i=0;i<TABS;i++){
            boolean active=i==tab;
            // The active tab label is fully opaque in the nation colour. Others are 60% (153/255)
            // in grey-blue.
            int tx=argb((int)(op*(active?255:153)),active?nc:0x8899BB);
            g.drawCenteredString(font,Component.literal(TAB_NAMES[i]),left+i*TW+TW/2,tabTop+7,tx);
        }

        // ── Content with slide transition ─────────────────────────────────────
        float tp=tabProg();
        // Moving to a higher tab index slides content in from the right, and a lower index from
        // the left.
        int dir=(tab>=prevTab)?1:-1;
        // Offset goes from 18 px to 0 as the transition completes. Only drawn content is shifted;
        // widgets stay where init placed them.
        int slideOff=(int)((1f-tp)*18*dir);
        // Content alpha combines tab progress and open progress, so content fades in on both.
        int ca=(int)(tp*op*255);
        boolean inNation=data!=null&&data.nationId()!=null;
        // Clip to content area
        g.enableScissor(left+1,top+CONTENT_Y,right-1,bottom-1);
        switch(tab){
            case T_NATION  ->rNation(g,left+slideOff,top,inNation,ca);
            case T_MEMBERS ->rMembers(g,left+slideOff,top,inNation,ca);
            case T_INVITE  ->rInvite(g,left+slideOff,top,inNation,ca);
            case T_PENDING ->rPending(g,left+slideOff,top,ca);
            case T_NATIONS ->rNations(g,left+slideOff,top,inNation,ca);
            case T_TEAM    ->rTeam(g,left+slideOff,top,inNation,ca);
        }
        g.disableScissor();

        // Footer text at 40% of the open alpha (102/255), 12 px above the bottom edge.
        g.drawCenteredString(font,Component.literal("Made by ModAuthor").withStyle(ChatFormatting.ITALIC),left+GUI_W/2,bottom-12,argb((int)(op*102),0x8899BB));
        super.render(g,mouseX,mouseY,partial);
    }

    /**
     * Without a nation, draws three centred prompt lines. Otherwise it stacks an info card, a
     * claims card with a usage bar, one card per nation in a war state, and a hint line placed
     * after the last card.
     */
    private void rNation(GuiGraphics g,int left,int top,boolean inNation,int a){
        int nc=nationColor();
        int cy=top+CONTENT_Y+10;
        if(!inNation){
            ds(g,tx("⬡",0xAABBFF),left+GUI_W/2,cy+10,true,a);
            ds(g,tx("You are not in a nation",0xAABBCC),left+GUI_W/2,cy+28,true,a);
            ds(g,tx("Create or join one below",0x667788),left+GUI_W/2,cy+40,true,a);
            return;
        }

        // Info card
        int cardX=left+10,cardW=GUI_W-20,bh=36;
        card(g,cardX,cy,cardW,bh,a);
        // Color border left
        g.fill(cardX,cy,cardX+3,cy+bh,argb(a,nc));
        g.drawString(font,Component.literal(data.nationName()).withStyle(s->s.withColor(nc).withBold(true)),cardX+10,cy+6,argb(a,0xFFFFFF));
        String rn=myRoleName();int rc=roleHex(rn);
        // The role badge is the text width plus 8 px, right-aligned 4 px inside the card. Its fill
        // is the role colour at half brightness, with a 1 px top line at full colour.
        int rl=font.width(rn)+8;
        g.fill(cardX+cardW-rl-4,cy+6,cardX+cardW-4,cy+6+11,argb(a,darken(rc)));
        g.fill(cardX+cardW-rl-4,cy+6,cardX+cardW-4,cy+7,argb(a,rc));
        g.drawString(font,Component.literal(rn).withStyle(s->s.withColor(rc)),cardX+cardW-rl,cy+8,argb(a,0xFFFFFF));
        int members=data.members()!=null?data.members().size():0;
        g.drawString(font,tx("Members: ",0x667799).append(tx(String.valueOf(members),0xFFFFFF)),cardX+10,cy+22,argb(a,0xFFFFFF));

        // Claims — card style
        int cy2=cy+bh+10;
        card(g,cardX,cy2,cardW,28,a);
        g.fill(cardX,cy2,cardX+3,cy2+28,argb(a,0x224488)); // left accent
        g.drawString(font,tx("Claims ",0x667799).append(tx(data.totalClaims()+"/"+data.maxClaims(),0xAABBFF)),cardX+10,cy2+5,argb(a,0xFFFFFF));
        // Progress bar
        int barX=cardX+10,barW=cardW-20,barH=6,barY=cy2+17;
        g.fill(barX,barY,barX+barW,barY+barH,argb(a,0x111133));
        if(data.maxClaims()>0){
            // Usage is capped at 1 so the fill never passes the bar. A maxClaims of 0 skips the
            // fill entirely, which also avoids dividing by zero.
            float pct=Math.min(1f,(float)data.totalClaims()/data.maxClaims());
            int fill=(int)(pct*barW);
            // Fill color by usage level
            int barColor=pct>0.85f?0xDD2222:pct>0.6f?0xDDAA22:0x2266DD;
            g.fill(barX,barY,barX+fill,barY+barH,argb(a,barColor));
            // Bright top edge
            g.fill(barX,barY,barX+fill,barY+1,argb((int)(a*0.4f),0xFFFFFF));
        }
        // Faint top edge across the whole bar
        g.fill(barX,barY,barX+barW,barY+1,argb((int)(a*0.15f),0xFFFFFF));

        // War countdowns
        int cy3=cy2+28+8;
        if(nationsList!=null){
            long now=System.currentTimeMillis();
            for(Payloads.NationEntry n:nationsList.nations()){
                NationsSavedData.Relation rel=NationsSavedData.Relation.values()[n.relationOrdinal()];
                // Only pending war proposals, in either direction, and active wars get a card.
                // Each card is 22 px tall with 4 px spacing.
                if(rel!=NationsSavedData.Relation.WAR_PROPOSED_SENT&&rel!=NationsSavedData.Relation.WAR_PROPOSED_INCOMING&&rel!=NationsSavedData.Relation.AT_WAR)continue;
                card(g,cardX,cy3,cardW,22,a);
                g.fill(cardX,cy3,cardX+3,cy3+22,argb(a,0xAA2222));
                if(rel==NationsSavedData.Relation.AT_WAR){
                    g.drawString(font,tx("⚔ AT WAR with ",0xFF4444).append(tx(n.name(),0xFFAAAA)),cardX+10,cy3+7,argb(a,0xFFFFFF));
                }else{
                    // Time remaining until the proposed war start, floored at 0 so a passed start
                    // shows as 0s.
                    long msLeft=Math.max(0,n.warStartMs()-now);
                    String countdown=formatCountdown(msLeft);
                    boolean outgoing=rel==NationsSavedData.Relation.WAR_PROPOSED_SENT;
                    String prefix=outgoing?"⚔ War vs ":"⚔ War from ";
                    // Pulse the countdown text
                    float pulse=(float)(Math.sin(now*0.004)*0.3+0.7);
                    int warnColor=argb((int)(a*pulse),0xFF4444);
                    g.drawString(font,tx(prefix,0xFF6666).append(tx(n.name(),0xFFAAAA)).append(tx("  in "+countdown,0xFFDD88)),cardX+10,cy3+7,warnColor);
                }
                cy3+=26;
            }
        }

        // The hint follows the last card, so its position moves with the number of war cards.
        ds(g,tx("Right-click chunks in Xaero Map to claim",0x334455),left+GUI_W/2,cy3+4,true,(int)(a*0.7f));
    }

    private void rMembers(GuiGraphics g,int left,int top,boolean inNation,int a){
        // Dropped into the content area with a fallback message, since buildMembers adds no
        // widgets in this case.
        if(!inNation||data.members()==null){ds(g,tx("Not in a nation.",0x667788),left+GUI_W/2,top+CONTENT_Y+80,true,a);return;}
        g.drawString(font,tx("Members ",0x889AAA).append(tx("("+data.members().size()+")",nationColor())),left+12,top+CONTENT_Y+6,argb(a,0xFFFFFF));
        int y=top+CONTENT_Y+20;
        UUID me=minecraft.player.getUUID();
        for(int i=memberScroll;i<Math.min(memberScroll+VIS_MEMBERS,data.members().size());i++){
            Payloads.MemberData m=data.members().get(i);
            String rn=m.role().getDisplayName();int rc=roleHex(rn);
            // Each card is 42 px tall inside a 46 px row, leaving a 4 px gap between rows.
            card(g,left+8,y,GUI_W-16,ROW_MEMBER-4,a);
            g.fill(left+8,y,left+11,y+ROW_MEMBER-4,argb(a,rc)); // role color left bar
            MutableComponent nameComp=tx(m.name(),rc);
            if(m.uuid().equals(me))nameComp=nameComp.append(tx(" (you)",0x445566));
            g.drawString(font,nameComp,left+16,y+5,argb(a,0xFFFFFF));
            int rw=font.width(rn)+6;
            g.fill(left+GUI_W-rw-20,y+4,left+GUI_W-14,y+15,argb(a,darken(rc)));
            g.drawString(font,tx(rn,rc),left+GUI_W-rw-17,y+6,argb(a,0xFFFFFF));
            NationRole myRole=roleOf(me);
            // Same rule as in buildMembers. When it holds, the row's lower area is left for the
            // permission toggles, so the text summary is skipped.
            boolean canMgr=(myRole==NationRole.LEADER||myRole==NationRole.CO_LEADER)&&!m.uuid().equals(me)&&myRole.canManage(m.role());
            if(!canMgr){
                StringBuilder sb=new StringBuilder("Perms: ");boolean any=false;
                // Lists enabled permissions in NationPermission constant order, or "none" if the
                // member has none.
                for(NationPermission p:NationPermission.values())if(m.permissions().contains(p)){sb.append(p.label()).append(" ");any=true;}
                if(!any)sb.append("none");
                g.drawString(font,tx(sb.toString(),0x334455),left+16,y+20,argb((int)(a*0.8f),0xFFFFFF));
            }
            y+=ROW_MEMBER;
        }
        // Dots are anchored at the first row's y so they line up with the visible cards.
        renderScrollDots(g,left+GUI_W-10,top+CONTENT_Y+20,VIS_MEMBERS,ROW_MEMBER,memberScroll,data.members().size(),a);
    }

    private void rInvite(GuiGraphics g,int left,int top,boolean inNation,int a){
        if(!inNation){ds(g,tx("Join a nation first.",0x667788),left+GUI_W/2,top+CONTENT_Y+80,true,a);return;}
        NationRole r=roleOf(minecraft.player.getUUID());
        // Mirrors the checks in buildInvite, showing a message wherever that method added no
        // field.
        if(r==null||!r.canInvite()){ds(g,tx("No permission to invite.",0x995555),left+GUI_W/2,top+CONTENT_Y+80,true,a);return;}
        int cy=top+CONTENT_Y+10;
        ds(g,tx("Invite a player to ",0x889AAA).append(tx(data.nationName(),nationColor())),left+GUI_W/2,cy+16,true,a);
        ds(g,tx("Player must be online",0x445566),left+GUI_W/2,cy+30,true,(int)(a*0.7f));
    }

    private void rPending(GuiGraphics g,int left,int top,int a){
        int nc=nationColor();
        g.drawString(font,tx("Pending Invites",0x889AAA),left+12,top+CONTENT_Y+6,argb(a,0xFFFFFF));
        if(data==null||data.invites()==null||data.invites().isEmpty()){ds(g,tx("No pending invites",0x445566),left+GUI_W/2,top+CONTENT_Y+80,true,a);return;}
        int y=top+CONTENT_Y+20;
        // Uses the same page window and row height as buildPending, so each card sits behind its
        // Accept and Decline buttons.
        for(int i=pendingScroll;i<Math.min(pendingScroll+VIS_INVITES,data.invites().size());i++){
            Payloads.InviteData inv=data.invites().get(i);
            card(g,left+8,y,GUI_W-16,ROW_INVITE-4,a);
            g.fill(left+8,y,left+11,y+ROW_INVITE-4,argb(a,0x2266AA)); // invite accent
            g.drawString(font,tx(inv.nationName(),0x88AADD),left+16,y+7,argb(a,0xFFFFFF));
            y+=ROW_INVITE;
        }
        renderScrollDots(g,left+GUI_W-10,top+CONTENT_Y+20,VIS_INVITES,ROW_INVITE,pendingScroll,data.invites().size(),a);
    }

    private void rNations(GuiGraphics g,int left,int top,boolean inNation,int a){
        g.drawString(font,tx("Nations",0x889AAA),left+12,top+CONTENT_Y+6,argb(a,0xFFFFFF));
        if(nationsList==null||nationsList.nations().isEmpty()){ds(g,tx("No other nations.",0x445566),left+GUI_W/2,top+CONTENT_Y+80,true,a);return;}
        // The skip and paging logic below must match buildNations line for line, or buttons drift
        // off their rows.
        UUID myId=data!=null&&data.nationId()!=null?data.nationId():null;
        int y=top+CONTENT_Y+18,visible=0;
        for(int i=0;i<nationsList.nations().size()&&visible<nationsScroll+VIS_NATIONS;i++){
            Payloads.NationEntry n=nationsList.nations().get(i);
            if(myId!=null&&n.id().equals(myId))continue;
            if(visible<nationsScroll){visible++;continue;}
            NationsSavedData.Relation rel=NationsSavedData.Relation.values()[n.relationOrdinal()];
            int nc=NationColorUtil.toHex(n.color());
            card(g,left+8,y,GUI_W-16,ROW_NATION-4,a);
            g.fill(left+8,y,left+11,y+ROW_NATION-4,argb(a,nc)); // nation color accent
            g.drawString(font,tx(n.name(),nc).append(tx("  "+n.memberCount()+"m",0x445566)),left+16,y+5,argb(a,0xFFFFFF));
            relBadge(g,left,y+18,rel,n.warStartMs(),a);
            y+=ROW_NATION;visible++;
        }
        // The dot total counts foreign nations only, matching the rows this list can show.
        int total=(int)nationsList.nations().stream().filter(n->myId==null||!n.id().equals(myId)).count();
        renderScrollDots(g,left+GUI_W-10,top+CONTENT_Y+18,VIS_NATIONS,ROW_NATION,nationsScroll,total,a);
    }

    private void rTeam(GuiGraphics g,int left,int top,boolean inNation,int a){
        int cy=top+CONTENT_Y+8;
        if(!inNation){ds(g,tx("Join a nation first.",0x667788),left+GUI_W/2,cy+60,true,a);return;}
        // Falls back to the default colour name when the nation has none set.
        int nc=NationColorUtil.toHex(data.nationColor()!=null?data.nationColor():NationColorUtil.DEFAULT_COLOR);
        ds(g,tx("Nation Color",0x889AAA),left+GUI_W/2,cy+4,true,a);
        ds(g,Component.literal("■ "+data.nationName()).withStyle(s->s.withColor(nc).withBold(true)),left+GUI_W/2,cy+16,true,a);
        if(!hasRole(minecraft.player.getUUID(),NationRole.LEADER))
            ds(g,tx("Only the Leader can change color",0x445566),left+GUI_W/2,cy+30,true,(int)(a*0.7f));
    }

    // ── Relation badge ────────────────────────────────────────────────────────
    private void relBadge(GuiGraphics g,int left,int y,NationsSavedData.Relation rel,long warMs,int a){
        String label;int color;
        switch(rel){
            case ALLY_INCOMING    ->{label="← Ally!";color=0xFFCC44;}
            case ALLY             ->{label="● Ally";color=0x22CC66;}
            case AT_WAR           ->{label="⚔ War";color=0xCC2222;}
            case PEACE_INCOMING   ->{label="← Peace!";color=0x44AAFF;}
            case ALLY_SENT        ->{label="→ Ally Sent";color=0xCCAA22;}
            case PEACE_SENT       ->{label="↗ Peace Sent";color=0x2288CC;}
            case WAR_PROPOSED_SENT->{
                // A warMs of 0 or less prints "?"; otherwise it shows hours and minutes in the
                // system time zone.
                String t=warMs>0?WAR_FMT.format(Instant.ofEpochMilli(warMs)):"?"; label="⚔ War @ "+t;color=0xCC5522;
            }
            case WAR_PROPOSED_INCOMING->{
                String t=warMs>0?WAR_FMT.format(Instant.ofEpochMilli(warMs)):"?"; label="⚔ War @ "+t;color=0xDD3311;
            }
            default->{label="Neutral";color=0x445566;}
        }
        int bw=font.width(label)+8;
        // The badge is the label width plus 8 px, with a 60%-alpha fill and a full-alpha top line.
        g.fill(left+16,y,left+16+bw,y+10,argb((int)(a*0.6f),color));
        g.fill(left+16,y,left+16+bw,y+1,argb(a,color));
        g.drawString(font,tx(label,color),left+20,y+2,argb(a,0xFFFFFF));
    }

    // ── Scroll dots ───────────────────────────────────────────────────────────
    private void renderScrollDots(GuiGraphics g,int x,int baseY,int vis,int rowH,int scroll,int total,int a){
        if(total<=vis)return;
        for(int i=0;i<total;i++){
            boolean active=i>=scroll&&i<scroll+vis;
            // Scales the index into the page height. For example, 8 members, 4 visible and 46 px
            // rows give marks every 23 px, covering 184 px.
            int dy=i*vis*rowH/Math.max(1,total);
            g.fill(x,baseY+dy,x+2,baseY+dy+(active?4:2),argb((int)(a*(active?0.8f:0.3f)),active?nationColor():0x8899BB));
        }
    }

    // ── Draw helpers ──────────────────────────────────────────────────────────
    private void card(GuiGraphics g,int x,int y,int w,int h,int a){
        g.fill(x,y,x+w,y+h,argb(a,C_CARD));
        g.fill(x,y,x+w,y+1,argb((int)(a*0.5f),0x334466)); // top highlight
        g.fill(x,y+h-1,x+w,y+h,argb((int)(a*0.2f),0x000011)); // bottom dark
    }
    /**
     * Skips drawing entirely at zero or negative alpha and caps alpha at 255.
     */
    private void fill(GuiGraphics g,int x1,int y1,int x2,int y2,int alpha,int rgb){if(alpha>0)g.fill(x1,y1,x2,y2,argb(Math.min(255,alpha),rgb));}
    /**
     * Draws a component in its own colour over a white base. Alpha is applied through argb, so
     * callers pass a separate alpha for fading.
     */
    private void ds(GuiGraphics g,MutableComponent c,int x,int y,boolean center,int a){
        c.copy().withStyle(s->s.withColor(c.getStyle().getColor()!=null?c.getStyle().getColor().getValue():0xCCCCCC));
        if(center)g.drawCenteredString(font,c,x,y,argb(a,0xFFFFFF));
        else g.drawString(font,c,x,y,argb(a,0xFFFFFF));
    }
    /**
     * Whole seconds below a minute, minutes and seconds below an hour, else hours and minutes. For
     * example, 3,725,000 ms becomes s=3725, then m=62 and s=5, then h=1 and m=2, giving "1h 2m".
     */
    private static String formatCountdown(long ms){
        long s=ms/1000;if(s<60)return s+"s";
        long m=s/60;s%=60;if(m<60)return m+"m "+s+"s";
        long h=m/60;m%=60;return h+"h "+m+"m";
    }
    private static MutableComponent tx(String t,int rgb){return Component.literal(t).withStyle(s->s.withColor(rgb));}
    private static MutableComponent tx(String t,ChatFormatting fmt){return Component.literal(t).withStyle(fmt);}
    /**
     * Clamps alpha into 0–255 and drops any high byte of rgb. This lets callers pass products like
     * op*255 without range checks.
     */
    private static int argb(int a,int rgb){return(Math.max(0,Math.min(255,a)))<<24|(rgb&0xFFFFFF);}
    /**
     * Halves each channel. The mask clears the bit each shift moves across a channel boundary:
     * 0xFFCC00 >> 1 is 0x7FE600, and masking gives 0x7F6600.
     */
    private static int darken(int rgb){return(rgb>>1)&0x7F7F7F;}
    /**
     * Matches role display names. Any other name, including an ordinary member's, gets the default
     * grey-blue.
     */
    private int roleHex(String r){return switch(r){case"Leader"->0xFFCC00;case"Co-Leader"->0xFFAA22;case"Officer"->0x44AAFF;default->0x8899BB;};}
    /**
     * Returns "Member" when there is no data or the local player is not in the member list.
     */
    private String myRoleName(){
        if(data==null||data.members()==null)return"Member";
        UUID me=minecraft.player.getUUID();
        for(Payloads.MemberData m:data.members())if(m.uuid().equals(me))return m.role().getDisplayName();
        return"Member";
    }
    private boolean hasRole(UUID uuid,NationRole role){return data!=null&&data.members()!=null&&data.members().stream().anyMatch(m->m.uuid().equals(uuid)&&m.role()==role);}
    /**
     * Returns null when data or members are missing or the UUID is not a member. Callers treat
     * null as having no rights.
     */
    private NationRole roleOf(UUID uuid){return(data!=null&&data.members()!=null)?data.members().stream().filter(m->m.uuid().equals(uuid)).map(m->m.role()).findFirst().orElse(null):null;}
    /**
     * Steps one position through NationRole's declaration order: up means the previous constant,
     * down the next. It returns null at either end or when the role is not found.
     */
    private static NationRole nextRole(NationRole r,boolean up){
        NationRole[] v=NationRole.values();
        for(int i=0;i<v.length;i++)if(v[i]==r){int n=up?i-1:i+1;return(n>=0&&n<v.length)?v[n]:null;}
        return null;
    }
    /**
     * Returns false so single-player keeps running while the panel is open.
     */
    @Override public boolean isPauseScreen(){return false;}
}
