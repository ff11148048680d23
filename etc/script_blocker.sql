select i.instance_name instance_name,
       s.inst_id instance_id,
       s.username locking_oracle_user,
       s.sid || ',' || s.serial# sid_serial,
       decode(l.lmode, 0, 'None', 1, 'Null', 2, 'Row-S (SS)', 3, 'Row-X (SX)',
              4, 'Share', 5, 'S/Row-X (SSX)', 6, 'Exclusive', to_char(l.lmode)) mode_held,
       decode(l.request, 0, 'None', 1, 'Null', 2, 'Row-S (SS)', 3, 'Row-X (SX)',
              4, 'Share', 5, 'S/Row-X (SSX)', 6, 'Exclusive', to_char(l.request)) mode_requested,
       l.type lock_type,
       o.owner || '.' || o.object_name object,
       round(l.ctime / 60) lock_time_min
  from gv$lock l
  join gv$session s on s.inst_id = l.inst_id and s.sid = l.sid
  join gv$instance i on i.inst_id = l.inst_id
  left join dba_objects o on o.object_id = l.id1
 where l.lmode > 0
 order by l.ctime desc
