-- Source of src/main/assets/game.db, the game's static data that entity/DBhelper reads.
-- Rebuild: rm -f src/main/assets/game.db && python3 -c "import sqlite3; sqlite3.connect('src/main/assets/game.db').executescript(open('src/main/sql/game.sql').read())"
-- name/desc hold string names, icon/image drawable names; func letters: u upgrade, t recruit,
-- r research, l city (opens build slots), g garrison; troop func: a attack, s scout; city type ''
-- is a lord's plain city as its CITY list names it, '@village' the same on the world map (named by
-- the string village), mon1..mon16 the monsters' camps.
PRAGMA user_version = 15;

CREATE TABLE building (type_id text, show integer, level integer, name text, desc text, icon text,
  image text, req text, func text, pos integer, count integer, cost_time integer, cost_gold integer,
  cost_food integer, add_gold integer, add_food integer, store_gold integer, store_food integer);
CREATE TABLE troop (type_id text, show integer, name text, desc text, icon text, image text,
  host text, req text, func text, cost_time integer, cost_gold integer, cost_food integer,
  unkeep_gold integer, unkeep_food integer, hp integer, carry integer, att integer, def integer,
  spd integer, range integer, att_type text, def_type text);
CREATE TABLE city (type text, level integer, icon text, image text, color integer);
CREATE TABLE tech (id text, show integer, type_id text, level integer, name text, desc text,
  icon text, host text, req text, cost_time integer, cost_gold integer, cost_food integer,
  func text, value real, cost_mp integer);
CREATE TABLE item (show integer, type_id text, name text, desc text, icon text, host text,
  req text, func text, price integer, time integer);

INSERT INTO building VALUES
 ('cityhall', 1, 1, 'b_cityhall_name', 'b_cityhall_desc', 'b_cityhall', 'b_cityhall', '{}', 'ul', 1, 1, 60, 500, 500, 20, 20, 5000, 5000),
 ('cityhall', 1, 2, 'b_cityhall_name', 'b_cityhall_desc', 'b_cityhall', 'b_cityhall', '{}', 'ul', 1, 1, 120, 1000, 1000, 40, 40, 10000, 10000),
 ('cityhall', 1, 3, 'b_cityhall_name', 'b_cityhall_desc', 'b_cityhall', 'b_cityhall', '{}', 'ul', 1, 1, 240, 2000, 2000, 60, 60, 20000, 20000),
 ('barracks', 2, 1, 'b_barracks_name', 'b_barracks_desc', 'b_barracks', 'b_barracks', '{"cityhall":1}', 'ut', 2, 1, 30, 200, 100, 0, 0, 0, 0),
 ('barracks', 2, 2, 'b_barracks_name', 'b_barracks_desc', 'b_barracks', 'b_barracks', '{"cityhall":2}', 'ut', 2, 1, 60, 400, 200, 0, 0, 0, 0),
 ('barracks', 2, 3, 'b_barracks_name', 'b_barracks_desc', 'b_barracks', 'b_barracks', '{"cityhall":3}', 'ut', 2, 1, 120, 800, 400, 0, 0, 0, 0),
 ('lab', 3, 1, 'b_lab_name', 'b_lab_desc', 'b_lab', 'b_lab', '{"cityhall":1}', 'ur', 2, 1, 30, 300, 100, 0, 0, 0, 0),
 ('lab', 3, 2, 'b_lab_name', 'b_lab_desc', 'b_lab', 'b_lab', '{"cityhall":2}', 'ur', 2, 1, 60, 600, 200, 0, 0, 0, 0),
 ('parade', 4, 1, 'b_parade_name', 'b_parade_desc', 'b_parade', 'b_parade', '{}', 'ug', 2, 1, 20, 100, 100, 0, 0, 0, 0),
 ('parade', 4, 2, 'b_parade_name', 'b_parade_desc', 'b_parade', 'b_parade', '{}', 'ug', 2, 1, 40, 200, 200, 0, 0, 0, 0),
 ('cellar', 5, 1, 'b_cellar_name', 'b_cellar_desc', 'b_cellar', 'b_cellar', '{}', 'u', 2, 1, 20, 100, 50, 0, 0, 2000, 2000),
 ('cellar', 5, 2, 'b_cellar_name', 'b_cellar_desc', 'b_cellar', 'b_cellar', '{}', 'u', 2, 1, 40, 200, 100, 0, 0, 4000, 4000),
 ('mine', 6, 1, 'b_mine_name', 'b_mine_desc', 'b_mine', 'b_mine', '{}', 'u', 4, 2, 20, 50, 100, 30, 0, 0, 0),
 ('mine', 6, 2, 'b_mine_name', 'b_mine_desc', 'b_mine', 'b_mine', '{}', 'u', 4, 2, 40, 100, 200, 60, 0, 0, 0),
 ('food', 7, 1, 'b_food_name', 'b_food_desc', 'b_food', 'b_food', '{}', 'u', 4, 2, 20, 100, 50, 0, 30, 0, 0),
 ('food', 7, 2, 'b_food_name', 'b_food_desc', 'b_food', 'b_food', '{}', 'u', 4, 2, 40, 200, 100, 0, 60, 0, 0),
 ('wall', 8, 1, 'b_wall_name', 'b_wall_desc', 'b_gate', 'b_gate', '{}', 'u', 5, 1, 60, 300, 300, 0, 0, 0, 0),
 ('wall', 8, 2, 'b_wall_name', 'b_wall_desc', 'b_gate2', 'b_gate2', '{}', 'u', 5, 1, 120, 600, 600, 0, 0, 0, 0),
 ('workshop', 9, 1, 'b_workshop_name', 'b_workshop_desc', 'b_workshop', 'b_workshop', '{"cityhall":2}', 'ut', 3, 1, 60, 500, 300, 0, 0, 0, 0),
 ('workshop', 9, 2, 'b_workshop_name', 'b_workshop_desc', 'b_workshop', 'b_workshop', '{"cityhall":3}', 'ut', 3, 1, 120, 1000, 600, 0, 0, 0, 0);

INSERT INTO troop VALUES
 ('swordsman', 1, 't_swordsman_name', 'tr_swordsman_desc', 't_swordsman', 't_swordsman', 'barracks', '{}', 'a', 10, 50, 30, 0, 2, 100, 20, 10, 8, 5, 1, 'nor_att', 'med_arm'),
 ('bowman', 2, 't_bowman_name', 'tr_bowman_desc', 't_bowman', 't_bowman', 'barracks', '{"barracks":2}', 'a', 12, 60, 30, 0, 2, 70, 10, 12, 4, 5, 3, 'pie_att', 'lit_arm'),
 ('scout', 3, 't_scout_name', 'tr_scout_desc', 't_scout', 't_scout', 'barracks', '{}', 's', 8, 40, 20, 0, 1, 30, 0, 1, 1, 12, 1, 'nor_att', 'lit_arm'),
 ('catapult', 4, 't_catapult_name', 'tr_catapult_desc', 't_catapult', 't_catapult', 'workshop', '{}', 'a', 30, 200, 100, 2, 4, 150, 0, 40, 5, 2, 5, 'sie_att', 'hvy_arm');

INSERT INTO city VALUES
 ('', 1, 'c_city1', 'c_city1', -256),
 ('', 2, 'c_city2', 'c_city2', -256),
 ('', 3, 'c_city3', 'c_city3', -256),
 ('', 4, 'c_city4', 'c_city4', -256),
 ('', 5, 'c_city5', 'c_city5', -256),
 ('@village', 1, 'c_city1', 'c_city1', -16711681),
 ('@village', 2, 'c_city2', 'c_city2', -16711681),
 ('@village', 3, 'c_city3', 'c_city3', -16711681),
 ('mon1', 1, 'c_npc0', '500:a_goblin0;500:a_goblin1', -65536),
 ('mon2', 1, 'c_npc1', '500:a_orc0;500:a_orc1', -65536);

-- Each tech's levels go highest first: the laboratory's list (ResearchListActivity) groups its
-- rows by type_id, SQLite gives a group the first row it stores, and the list drops the current
-- level, so the group must yield the next level for a tech that has one.
INSERT INTO tech VALUES
 ('gold_up.2', 1, 'gold_up', 2, 't_gold_up_name', 't_gold_up_desc', 't_dacoity', 'lab', '{}', 6, 400, 200, 'g', 0.10, 0),
 ('gold_up.1', 1, 'gold_up', 1, 't_gold_up_name', 't_gold_up_desc', 't_dacoity', 'lab', '{}', 3, 200, 100, 'g', 0.05, 0),
 ('food_up.2', 2, 'food_up', 2, 't_food_up_name', 't_food_up_desc', 't_cook', 'lab', '{}', 60, 200, 400, 'f', 0.10, 0),
 ('food_up.1', 2, 'food_up', 1, 't_food_up_name', 't_food_up_desc', 't_cook', 'lab', '{}', 30, 100, 200, 'f', 0.05, 0),
 ('architecture.1', 3, 'architecture', 1, 't_architecture_name', 't_architecture_desc', 't_architecture', 'lab', '{"lab":2}', 60, 300, 300, 'b', 0.05, 0),
 ('att_up.1', 4, 'att_up', 1, 't_att_up_name', 't_att_up_desc', 't_brunt_attack', 'cityhall', '{}', 0, 0, 0, 'a', 0.05, 10);

INSERT INTO item VALUES
 (1, 'city_move', 'item_move', 'item_use', 'i_city_move1', '', '', '{"c_move":1}', 10, 0);
