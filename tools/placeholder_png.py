#!/usr/bin/env python3
"""Writes the placeholder PNGs of src/main/res/drawable: one solid rectangle each (or a
transparent one), with a word in a 5x7 pixel font where the art is a button or icon.
Run from the project root: python3 tools/placeholder_png.py. Uses only the standard library."""
import os, struct, zlib

FONT = {  # 5x7 glyphs, '#' = ink
 'A': [" ### ", "#   #", "#   #", "#####", "#   #", "#   #", "#   #"],
 'B': ["#### ", "#   #", "#   #", "#### ", "#   #", "#   #", "#### "],
 'C': [" ####", "#    ", "#    ", "#    ", "#    ", "#    ", " ####"],
 'D': ["#### ", "#   #", "#   #", "#   #", "#   #", "#   #", "#### "],
 'E': ["#####", "#    ", "#    ", "#### ", "#    ", "#    ", "#####"],
 'F': ["#####", "#    ", "#    ", "#### ", "#    ", "#    ", "#    "],
 'G': [" ####", "#    ", "#    ", "#  ##", "#   #", "#   #", " ### "],
 'H': ["#   #", "#   #", "#   #", "#####", "#   #", "#   #", "#   #"],
 'I': ["#####", "  #  ", "  #  ", "  #  ", "  #  ", "  #  ", "#####"],
 'J': ["  ###", "   # ", "   # ", "   # ", "   # ", "#  # ", " ##  "],
 'K': ["#   #", "#  # ", "# #  ", "##   ", "# #  ", "#  # ", "#   #"],
 'L': ["#    ", "#    ", "#    ", "#    ", "#    ", "#    ", "#####"],
 'M': ["#   #", "## ##", "# # #", "# # #", "#   #", "#   #", "#   #"],
 'N': ["#   #", "##  #", "# # #", "#  ##", "#   #", "#   #", "#   #"],
 'O': [" ### ", "#   #", "#   #", "#   #", "#   #", "#   #", " ### "],
 'P': ["#### ", "#   #", "#   #", "#### ", "#    ", "#    ", "#    "],
 'Q': [" ### ", "#   #", "#   #", "#   #", "# # #", "#  # ", " ## #"],
 'R': ["#### ", "#   #", "#   #", "#### ", "# #  ", "#  # ", "#   #"],
 'S': [" ####", "#    ", "#    ", " ### ", "    #", "    #", "#### "],
 'T': ["#####", "  #  ", "  #  ", "  #  ", "  #  ", "  #  ", "  #  "],
 'U': ["#   #", "#   #", "#   #", "#   #", "#   #", "#   #", " ### "],
 'V': ["#   #", "#   #", "#   #", "#   #", "#   #", " # # ", "  #  "],
 'W': ["#   #", "#   #", "#   #", "# # #", "# # #", "## ##", "#   #"],
 'X': ["#   #", "#   #", " # # ", "  #  ", " # # ", "#   #", "#   #"],
 'Y': ["#   #", "#   #", " # # ", "  #  ", "  #  ", "  #  ", "  #  "],
 'Z': ["#####", "    #", "   # ", "  #  ", " #   ", "#    ", "#####"],
 '0': [" ### ", "#   #", "#  ##", "# # #", "##  #", "#   #", " ### "],
 '1': ["  #  ", " ##  ", "  #  ", "  #  ", "  #  ", "  #  ", " ### "],
 '2': [" ### ", "#   #", "    #", "   # ", "  #  ", " #   ", "#####"],
 '3': ["#####", "   # ", "  #  ", "   # ", "    #", "#   #", " ### "],
 '+': ["     ", "  #  ", "  #  ", "#####", "  #  ", "  #  ", "     "],
 '-': ["     ", "     ", "     ", "#####", "     ", "     ", "     "],
 '<': ["   # ", "  #  ", " #   ", "#    ", " #   ", "  #  ", "   # "],
 '>': [" #   ", "  #  ", "   # ", "    #", "   # ", "  #  ", " #   "],
 '!': ["  #  ", "  #  ", "  #  ", "  #  ", "  #  ", "     ", "  #  "],
 '.': ["     ", "     ", "     ", "     ", "     ", "     ", "  #  "],
 ' ': ["     "] * 7,
}

def png(path, w, h, rows):
    raw = b''.join(b'\0' + bytes(sum((list(p) for p in r), [])) for r in rows)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def rgba(c):
    c = c.lstrip('#')
    c = c if len(c) == 8 else 'FF' + c
    return (int(c[2:4], 16), int(c[4:6], 16), int(c[6:8], 16), int(c[0:2], 16))

def make(name, w, h, bg, word='', fg='#000000', scale=2):
    bgc, fgc = rgba(bg), rgba(fg)
    tw, th = len(word) * 6 * scale - scale, 7 * scale
    w, h = max(w, tw + 4 * scale if word else w), max(h, th + 4 * scale if word else h)
    rows = [[bgc] * w for _ in range(h)]
    x0, y0 = (w - tw) // 2, (h - th) // 2
    for i, ch in enumerate(word):
        for gy, line in enumerate(FONT[ch]):
            for gx, px in enumerate(line):
                if px == '#':
                    for sy in range(scale):
                        for sx in range(scale):
                            rows[y0 + gy * scale + sy][x0 + (i * 6 + gx) * scale + sx] = fgc
    png(os.path.join(OUT, name + '.png'), w, h, rows)

OUT = 'src/main/res/drawable'
CLEAR = '#00000000'
# name: (width, height, background, word, word colour)
ART = {
    # decoded with BitmapFactory, cast to BitmapDrawable or sized by their intrinsic size
    'actionbar_app_icon': (48, 48, '#1E88E5', 'N', '#FFFFFF'),
    'no_bookmark': (160, 48, '#ECEFF1', 'NO MARKS', '#455A64'),
    'separate_line': (64, 2, '#90A4AE', ''),
    'separate_vertical_line': (2, 32, '#90A4AE', ''),
    'btn_record_bookmark_n_2': (48, 32, '#FFB74D', 'REC'),
    'btn_record_tag_n_2': (48, 32, '#4FC3F7', 'TAG'),
    'btn_record_bookmark': (48, 32, '#FFB74D', 'REC'),
    'btn_record_tag': (48, 32, '#4FC3F7', 'TAG'),
    'btn_recorder_n': (48, 48, '#EF5350', 'REC', '#FFFFFF'),
    'btn_session_edit_n': (48, 32, '#90CAF9', 'EDIT'),
    'icon_gridview_page_selected': (32, 32, '#43A047', 'OK', '#FFFFFF'),
    'icon_cancel_backup': (24, 24, '#FB8C00', '!', '#FFFFFF'),
    'icon_mask_drag_down': (64, 24, '#80FFA726', 'DOWN'),
    'icon_mask_drag_top': (64, 24, '#80FFA726', 'UP'),
    'copy': (48, 32, CLEAR, 'COPY'),
    'paste': (48, 32, CLEAR, 'PASTE'),
    'control': (16, 16, '#1E88E5', ''),
    'img_bg_referral': (360, 80, '#66BB6A', ''),
    'img_bubble_s': (96, 56, '#FFF59D', ''),
    'img_bubble_l': (128, 64, '#FFF59D', ''),
    'img_referral_on': (32, 32, '#43A047', ''),
    'img_referral_off': (32, 32, '#CFD8DC', ''),
    'mail_n': (20, 20, '#78909C', ''),
    'mail_p': (20, 20, '#1E88E5', ''),
    'mail_btn_close_n': (20, 20, '#B0BEC5', 'X'),
    'mail_btn_close_p': (20, 20, '#E53935', 'X', '#FFFFFF'),
    'share_bg': (32, 24, '#BBDEFB', ''),
    'video1_880_navigation': (176, 99, '#5C6BC0', 'NAVIGATION', '#FFFFFF'),
    'video2_880_bookmark': (176, 99, '#26A69A', 'BOOKMARK', '#FFFFFF'),
    'video3_880_create_section': (176, 99, '#8D6E63', 'SECTION', '#FFFFFF'),
    # notification icons
    'ic_accessing_syncing': (24, 24, '#1E88E5', ''),
    'ic_notification_error': (24, 24, '#E53935', ''),
    'indicator_audio': (24, 24, '#EF5350', ''),
    'indicator_audio2': (24, 24, '#C62828', ''),
    'indicator_uploading': (24, 24, '#FFB300', ''),
    'indicator_uploaded': (24, 24, '#43A047', ''),
    # textures of the 3-D overview, grid, bookmarks and session views
    'overview_bg': (64, 64, '#37474F', ''),
    'listbg': (64, 64, '#ECEFF1', ''),
    'action_bar': (64, 32, '#546E7A', ''),
    'acer_spinner_bg': (64, 32, '#B0BEC5', ''),
    'session_title_mid_n': (64, 32, '#CFD8DC', ''),
    'toolbar_separateline': (2, 32, '#CFD8DC', ''),
    'gridview_separate_line': (64, 2, '#78909C', ''),
    'add_page': (64, 88, '#E3F2FD', '+', '#1E88E5', 4),
    'btn_edit_section': (48, 32, '#90CAF9', 'EDIT'),
    'btn_close': (48, 32, '#B0BEC5', 'CLOSE'),
    'btn_delete': (48, 32, '#EF9A9A', 'DELETE'),
    'btn_move': (48, 32, '#FFE082', 'MOVE'),
    'btn_overview': (48, 32, '#B0BEC5', 'BOOKS'),
    'btn_setting': (48, 32, '#B0BEC5', 'SET'),
    'btn_tag': (48, 32, '#4FC3F7', 'MARKS'),
    'btn_lastpage': (48, 32, '#A5D6A7', 'LAST'),
    'btn_googledrive_normal': (48, 32, '#B0BEC5', 'DRIVE'),
    'btn_googledrive_syncing': (48, 32, '#FFCA28', 'DRIVE'),
    'btn_googledrive_synced': (48, 32, '#66BB6A', 'DRIVE'),
    'btn_googledrive_error': (48, 32, '#E53935', 'DRIVE', '#FFFFFF'),
    'toolbar_btn_serach': (48, 32, '#CFD8DC', 'FIND'),
    'toolbar_btn_add_black': (48, 32, '#CFD8DC', 'ADD'),
    'toolbar_btn_menu_black': (48, 32, '#CFD8DC', 'MENU'),
    'toolbar_btn_menu_white': (48, 32, '#455A64', 'MENU', '#FFFFFF'),
    # images the code sets on buttons
    'btn_shutter_camera': (64, 64, '#E53935', 'SHOOT', '#FFFFFF'),
    'btn_search_cancel': (32, 32, CLEAR, 'X'),
    'btn_record_play': (48, 32, '#A5D6A7', 'PLAY'),
    'btn_record_pause': (48, 32, '#FFE082', 'PAUSE'),
    'btn_tutorial_play': (64, 64, '#A5D6A7', 'PLAY'),
    'btn_tutorial_pause': (64, 64, '#FFE082', 'PAUSE'),
    'context_menu_next': (40, 32, CLEAR, '>'),
    'context_menu_pervious': (40, 32, CLEAR, '<'),
    'menu_recorder': (48, 32, CLEAR, 'REC'),
    'menu_recording': (48, 32, CLEAR, 'STOP', '#C62828'),
    'btn_notouch': (64, 24, CLEAR, 'PALM'),
    'fountainpen': (48, 32, CLEAR, 'PEN'),
    'pencil': (48, 32, CLEAR, 'PENCIL'),
    'highlighter': (48, 32, CLEAR, 'MARKER'),
    'fineliner': (48, 32, CLEAR, 'FINE'),
    'btn_dialog_align_left_bg_transparent': (48, 32, CLEAR, 'LEFT'),
    'btn_dialog_align_mid_bg_transparent': (48, 32, CLEAR, 'MID'),
    'btn_dialog_align_right_bg_transparent': (48, 32, CLEAR, 'RIGHT'),
}
# words on the buttons of the layouts (the view's background shows its state)
WORDS = ['cut', 'delete', 'crop', 'link', 'open', 'front', 'forward', 'back', 'backward',
         'undo', 'redo', 'erase', 'text', 'lasso', 'insert', 'menu', 'prev', 'next', 'new',
         'close', 'drag', 'b', 'i', 'u', 'indent-', 'indent+', 'bullets', 'numbers', 'edit',
         'rename', 'duplicate', 'move', 'camera', 'gallery', 'image', 'ok', 'cancel', 'play',
         'more', 'audio']

if __name__ == '__main__':
    for name, a in ART.items():
        make(name, *a)
    for wd in WORDS:
        make('word_' + wd.replace('-', '_less').replace('+', '_more'), 8, 32, CLEAR, wd.upper())
